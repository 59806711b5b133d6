/*
 * Keeps the current list of registered clusters, parsed as JSON from the cluster.registry.clusters
 * setting on configure and on each live reconfigure. Reads return that list without locking.
 * Validation parses the setting the same way but discards the result, so a bad value is rejected
 * without touching the list.
 */
package io.confluent.rbacapi.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.mds.DynamicConfigurator;
import io.confluent.rbacapi.utils.ClusterType;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.Reconfigurable;
import org.apache.kafka.common.config.ConfigException;

/** The registered clusters, from the JSON list of the cluster.registry.clusters setting. */
public class ClusterRegistryService implements Reconfigurable {

  public static final String CLUSTERS_CONFIG = "cluster.registry.clusters";

  private final ObjectMapper objectMapper;
  /**
   * Volatile and always replaced whole with an unmodifiable list, so a reader sees either the old
   * list or the new one and never a partial one. It is empty until configured.
   */
  private volatile List<ClusterInfo> clusters = List.of();

  public ClusterRegistryService(ObjectMapper objectMapper, ClusterRegistryGatekeeper gatekeeper,
      DynamicConfigurator dynamicConfigurator) {
    this.objectMapper = objectMapper;
  }

  public List<ClusterInfo> getClusters() {
    return clusters;
  }

  public List<ClusterInfo> getUnrestrictedClusters(ClusterType clusterType) {
    // Keeps the clusters whose scope's clusters map has the type's key; e.g. KAFKA_CLUSTER keeps
    // those whose scope has a kafka-cluster entry.
    return clusters.stream()
        .filter(cluster -> cluster.getScope().clusters().containsKey(clusterType.scopeType()))
        .collect(Collectors.toList());
  }

  private List<ClusterInfo> parse(Map<String, ?> configs) {
    Object value = configs.get(CLUSTERS_CONFIG);
    // A config map without the key leaves the current list in place instead of clearing it.
    if (value == null) {
      return clusters;
    }
    try {
      return List.copyOf(objectMapper.readValue(value.toString(),
          new TypeReference<List<ClusterInfo>>() {}));
    } catch (IOException | RuntimeException e) {
      throw new ConfigException(CLUSTERS_CONFIG, value, "Not a JSON list of clusters: " + e.getMessage());
    }
  }

  @Override
  public Set<String> reconfigurableConfigs() {
    return Set.of(CLUSTERS_CONFIG);
  }

  @Override
  public void validateReconfiguration(Map<String, ?> configs) throws ConfigException {
    parse(configs);
  }

  @Override
  public void reconfigure(Map<String, ?> configs) {
    clusters = parse(configs);
  }

  @Override
  public void configure(Map<String, ?> configs) {
    clusters = parse(configs);
  }
}
