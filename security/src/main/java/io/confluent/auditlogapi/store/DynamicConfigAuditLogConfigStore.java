/*
 * Holds the current audit log config spec in memory and stores changes as JSON in the
 * audit.log.config broker config. put writes the serialized spec through the dynamic configurator
 * and swaps the in-memory copy only after that write completes. configure and reconfigure parse
 * the config map into the spec and keep the current one when the key is absent. The field is
 * volatile, so get sees whichever assignment happened last.
 */
package io.confluent.auditlogapi.store;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.auditlogapi.entities.AuditLogConfigSpec;
import io.confluent.mds.DynamicConfigurator;
import io.confluent.rbacapi.services.ClusterRegistryService;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.common.Reconfigurable;
import org.apache.kafka.common.config.ConfigException;

/** The audit log config, kept as the JSON of the audit.log.config dynamic config. */
public class DynamicConfigAuditLogConfigStore implements Reconfigurable {

  public static final String CONFIG = "audit.log.config";
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final DynamicConfigurator dynamicConfigurator;
  /**
   * Starts as a spec built from null, so get has a value before any configuration arrives.
   */
  private volatile AuditLogConfigSpec spec = new AuditLogConfigSpec(null);

  public DynamicConfigAuditLogConfigStore(ClusterRegistryService clusterRegistryService,
      DynamicConfigurator dynamicConfigurator) {
    this.dynamicConfigurator = dynamicConfigurator;
  }

  public AuditLogConfigSpec get() {
    return spec;
  }

  public CompletableFuture<Void> put(AuditLogConfigSpec update) throws IOException {
    // If the write fails, the returned future fails and spec keeps its old value. A serialization
    // failure throws IOException before anything is written.
    return dynamicConfigurator.setBrokerConfig(CONFIG, MAPPER.writeValueAsString(update))
        .thenRun(() -> spec = update);
  }

  /**
   * An absent key returns the current spec. A value that is not JSON for the spec type becomes a
   * ConfigException that carries the parser's message.
   */
  private AuditLogConfigSpec parse(Map<String, ?> configs) {
    Object value = configs.get(CONFIG);
    if (value == null) {
      return spec;
    }
    try {
      return MAPPER.readValue(value.toString(), AuditLogConfigSpec.class);
    } catch (IOException e) {
      throw new ConfigException(CONFIG, value, "Not an audit log config: " + e.getMessage());
    }
  }

  @Override
  public Set<String> reconfigurableConfigs() {
    return Set.of(CONFIG);
  }

  @Override
  public void validateReconfiguration(Map<String, ?> configs) throws ConfigException {
    parse(configs);
  }

  @Override
  public void reconfigure(Map<String, ?> configs) {
    spec = parse(configs);
  }

  @Override
  public void configure(Map<String, ?> configs) {
    spec = parse(configs);
  }
}
