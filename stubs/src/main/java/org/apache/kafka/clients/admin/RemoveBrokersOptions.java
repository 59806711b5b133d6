/* Stand-in, part of the admin client extension in ConfluentAdmin. */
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
