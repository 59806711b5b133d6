/* Stand-in, part of the admin client extension in ConfluentAdmin. */
package org.apache.kafka.clients.admin;

public class DescribeClusterLinksOptions extends AbstractOptions<DescribeClusterLinksOptions> {

  private boolean includeTopics;

  public DescribeClusterLinksOptions includeTopics(boolean includeTopics) {
    this.includeTopics = includeTopics;
    return this;
  }

  public boolean includeTopics() {
    return includeTopics;
  }
}
