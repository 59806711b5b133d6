/* Stand-in, part of the admin client extension in ConfluentAdmin. */
package org.apache.kafka.clients.admin;

import org.apache.kafka.common.KafkaFuture;

public class RemoveBrokersResult {

  private final KafkaFuture<Void> all;

  public RemoveBrokersResult(KafkaFuture<Void> all) {
    this.all = all;
  }

  public KafkaFuture<Void> all() {
    return all;
  }
}
