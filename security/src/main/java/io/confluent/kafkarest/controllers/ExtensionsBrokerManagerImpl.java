/*
 * Removes a broker after checking the cluster id. removeBroker first asks the cluster manager for
 * the cluster, turning an unknown id into a 404 REST error. It then calls removeBrokers for the
 * single broker with the shutdown flag. Once the admin result finishes, it completes with a
 * BrokerRemoval built from the given ids.
 */
package io.confluent.kafkarest.controllers;

import io.confluent.kafkarest.common.KafkaFutures;
import io.confluent.kafkarest.entities.BrokerRemoval;

import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.clients.admin.RemoveBrokersOptions;

final class ExtensionsBrokerManagerImpl implements ExtensionsBrokerManager {

  private final ConfluentAdmin adminClient;
  private final ClusterManager clusterManager;

  @Inject
  ExtensionsBrokerManagerImpl(ConfluentAdmin adminClient, ClusterManager clusterManager) {
    this.adminClient = Objects.requireNonNull(adminClient);
    this.clusterManager = Objects.requireNonNull(clusterManager);
  }

  @Override
  public CompletableFuture<BrokerRemoval> removeBroker(
      String clusterId, int brokerId, boolean shouldShutdown) {
    // The removal call runs only after the cluster check, so a wrong id never reaches the admin
    // client. A 404 or an admin failure completes the returned future exceptionally.
    return clusterManager
        .getCluster(clusterId)
        .thenApply(
            cluster -> Entities.checkEntityExists(cluster, "Cluster %s cannot be found.", clusterId))
        .thenCompose(
            cluster ->
                KafkaFutures.toCompletableFuture(
                    adminClient
                        .removeBrokers(
                            Collections.singletonList(brokerId),
                            new RemoveBrokersOptions().shouldShutdown(shouldShutdown))
                        .all()))
        .thenApply(none -> BrokerRemoval.create(clusterId, brokerId));
  }
}
