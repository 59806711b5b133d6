package io.confluent.mds;

import java.util.Objects;

import org.apache.kafka.clients.admin.ConfluentAdmin;

/** Dynamic configs through the admin client. */
public class DefaultDynamicConfigurator implements DynamicConfigurator {

  private final ConfluentAdmin adminClient;

  public DefaultDynamicConfigurator(ConfluentAdmin adminClient) {
    this.adminClient = Objects.requireNonNull(adminClient);
  }
}
