/* Stand-in, part of the admin client extension in ConfluentAdmin. */
package org.apache.kafka.clients.admin;

import java.util.Collection;

import org.apache.kafka.common.KafkaFuture;

public class DescribeClusterLinksResult {

  private final KafkaFuture<Collection<ClusterLinkDescription>> result;

  public DescribeClusterLinksResult(KafkaFuture<Collection<ClusterLinkDescription>> result) {
    this.result = result;
  }

  public KafkaFuture<Collection<ClusterLinkDescription>> result() {
    return result;
  }
}
