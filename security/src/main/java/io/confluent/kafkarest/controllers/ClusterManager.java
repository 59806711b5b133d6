package io.confluent.kafkarest.controllers;

import io.confluent.kafkarest.entities.Cluster;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface ClusterManager {

  /** The cluster with this id, or empty when the admin client's cluster has another id. */
  CompletableFuture<Optional<Cluster>> getCluster(String clusterId);
}
