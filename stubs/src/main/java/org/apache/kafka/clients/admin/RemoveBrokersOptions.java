/*
 * Stand-in for the broker-side admin client extension (cluster links and broker removal), which
 * ships with the broker and can't be had here.
 */
package org.apache.kafka.clients.admin;

public class RemoveBrokersOptions extends AbstractOptions<RemoveBrokersOptions> {

  private boolean shouldShutdown = true;

  public RemoveBrokersOptions shouldShutdown(boolean shouldShutdown) {
    this.shouldShutdown = shouldShutdown;
    return this;
  }

  public boolean shouldShutdown() {
    return shouldShutdown;
  }
}
