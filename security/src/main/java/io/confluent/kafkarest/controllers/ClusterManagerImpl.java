/*
 * Asks the admin client which cluster it is connected to and answers whether that cluster has the
 * requested id.
 */
package io.confluent.kafkarest.controllers;

import io.confluent.kafkarest.common.KafkaFutures;
import io.confluent.kafkarest.entities.Cluster;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.ConfluentAdmin;

final class ClusterManagerImpl implements ClusterManager {

  private final Admin adminClient;

  @Inject
  ClusterManagerImpl(ConfluentAdmin adminClient) {
    this.adminClient = Objects.requireNonNull(adminClient);
  }

  @Override
  public CompletableFuture<Optional<Cluster>> getCluster(String clusterId) {
    // For example, if describeCluster reports "abc", getCluster("abc") gives Optional.of(Cluster
    // "abc") and getCluster("xyz") gives empty. A failed describe fails the future with its cause.
    return KafkaFutures.toCompletableFuture(adminClient.describeCluster().clusterId())
        .thenApply(id -> id.equals(clusterId) ? Optional.of(Cluster.create(id)) : Optional.empty());
  }
}
