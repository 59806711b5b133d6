package io.confluent.auditlogapi.kafka;

import io.confluent.auditlogapi.entities.AuditLogConfigSpec;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.Reconfigurable;

/** The audit log's destination topics: their creation and retention. */
public class DestinationTopicManager implements Reconfigurable {

  private final ConfluentAdmin adminClient;

  public DestinationTopicManager(ConfluentAdmin adminClient) {
    this.adminClient = Objects.requireNonNull(adminClient);
  }

  public boolean update(AuditLogConfigSpec update) {
    return false;
  }

  public Long getTopicRetentionMillis(String topic) {
    return null;
  }

  @Override
  public Set<String> reconfigurableConfigs() {
    return Set.of();
  }

  @Override
  public void validateReconfiguration(Map<String, ?> configs) {
  }

  @Override
  public void reconfigure(Map<String, ?> configs) {
  }

  @Override
  public void configure(Map<String, ?> configs) {
  }
}
