/* Stand-in for the broker-side admin client extension (cluster links, broker removal). */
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
