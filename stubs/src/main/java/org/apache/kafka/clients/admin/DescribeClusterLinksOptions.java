/* Stand-in for the broker-side admin client extension (cluster links, broker removal). */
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
