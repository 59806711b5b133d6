/*
 * Keeps the audit log's destination topics in line with a config spec through the admin client.
 * update lists the cluster's topics, creates the spec's topics that are missing, and then sets
 * retention.ms on every topic in the spec, waiting for each admin result before the next step. The
 * replication factor for new topics lives in a volatile field that configure and reconfigure set
 * from audit.log.topic.replicas, so an update uses whatever value the last of those calls left.
 * getTopicRetentionMillis reads one topic's retention back.
 */
package io.confluent.auditlogapi.kafka;

import io.confluent.auditlogapi.entities.AuditLogConfigSpec;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.Reconfigurable;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.config.TopicConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The audit log's destination topics: their creation and retention. */
public class DestinationTopicManager implements Reconfigurable {

  public static final String REPLICAS_CONFIG = "audit.log.topic.replicas";
  private static final Logger log = LoggerFactory.getLogger(DestinationTopicManager.class);

  private final ConfluentAdmin adminClient;
  /**
   * Empty until a config carries audit.log.topic.replicas, and while empty the broker default
   * replication factor applies. A later config without the key keeps the last value.
   */
  private volatile Optional<Short> replicas = Optional.empty();

  public DestinationTopicManager(ConfluentAdmin adminClient) {
    this.adminClient = Objects.requireNonNull(adminClient);
  }

  /** Creates the missing destination topics and sets each one's retention.ms. */
  public boolean update(AuditLogConfigSpec update) {
    Map<String, Long> retentions = update.getDestinationTopics();
    try {
      // The listing is taken before creation. If another client creates one of these topics in
      // between, createTopics fails and the whole update returns false.
      Set<String> existing = adminClient.listTopics().names().get();
      // The partition count is left empty, so the broker default applies. Creation must finish
      // before the retention change, because altering the config of a topic that does not exist
      // fails.
      adminClient.createTopics(retentions.keySet().stream().filter(topic -> !existing.contains(topic))
          .map(topic -> new NewTopic(topic, Optional.empty(), replicas))
          .collect(Collectors.toList())).all().get();
      // There is one SET op per topic, so other topic configs are left as they are. For example,
      // {audit=3600000} sets retention.ms on audit to the string "3600000".
      adminClient.incrementalAlterConfigs(retentions.entrySet().stream().collect(Collectors.toMap(
          e -> new ConfigResource(ConfigResource.Type.TOPIC, e.getKey()),
          e -> List.of(new AlterConfigOp(new ConfigEntry(TopicConfig.RETENTION_MS_CONFIG,
              String.valueOf(e.getValue())), AlterConfigOp.OpType.SET))))).all().get();
      return true;
    } catch (InterruptedException | ExecutionException e) {
      log.error("Audit log destination topics were not updated", e);
      // Only interrupt and execution failures are caught here; other runtime errors from the admin
      // client propagate to the caller.
      return false;
    }
  }

  /** The topic's retention.ms, or null when the topic or its setting is missing. */
  public Long getTopicRetentionMillis(String topic) {
    ConfigResource resource = new ConfigResource(ConfigResource.Type.TOPIC, topic);
    try {
      // Describes only this topic and picks its retention.ms entry. An unknown topic fails the
      // future, which ends in the catch.
      ConfigEntry retention = adminClient.describeConfigs(List.of(resource)).all().get()
          .get(resource).get(TopicConfig.RETENTION_MS_CONFIG);
      return retention == null ? null : Long.valueOf(retention.value());
    } catch (InterruptedException | ExecutionException e) {
      return null;
    }
  }

  /**
   * Reads the replication factor from a config map, and an absent key keeps the current value. For
   * example, "3" or the Integer 3 becomes Optional.of((short) 3), while "x" or "40000" (past the
   * short range) becomes a ConfigException.
   */
  private Optional<Short> replicas(Map<String, ?> configs) {
    Object value = configs.get(REPLICAS_CONFIG);
    try {
      return value == null ? replicas : Optional.of(Short.valueOf(value.toString()));
    } catch (NumberFormatException e) {
      throw new ConfigException(REPLICAS_CONFIG, value, "Not a replication factor");
    }
  }

  @Override
  public Set<String> reconfigurableConfigs() {
    return Set.of(REPLICAS_CONFIG);
  }

  @Override
  public void validateReconfiguration(Map<String, ?> configs) throws ConfigException {
    // Parses only so that a bad value raises ConfigException; the field is left untouched.
    replicas(configs);
  }

  @Override
  public void reconfigure(Map<String, ?> configs) {
    replicas = replicas(configs);
  }

  @Override
  public void configure(Map<String, ?> configs) {
    replicas = replicas(configs);
  }
}
