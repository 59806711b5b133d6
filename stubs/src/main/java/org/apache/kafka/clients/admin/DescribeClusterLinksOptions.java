/*
 * Stand-in for the broker-side admin client extension (cluster links and broker removal), which
 * ships with the broker and can't be had here.
 */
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
