package io.confluent.auditlogapi.store;

import io.confluent.mds.DynamicConfigurator;
import io.confluent.rbacapi.services.ClusterRegistryService;

import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.Reconfigurable;

/** The audit log config, kept as dynamic configs. */
public class DynamicConfigAuditLogConfigStore implements Reconfigurable {

  private final ClusterRegistryService clusterRegistryService;
  private final DynamicConfigurator dynamicConfigurator;

  public DynamicConfigAuditLogConfigStore(ClusterRegistryService clusterRegistryService,
      DynamicConfigurator dynamicConfigurator) {
    this.clusterRegistryService = clusterRegistryService;
    this.dynamicConfigurator = dynamicConfigurator;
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
