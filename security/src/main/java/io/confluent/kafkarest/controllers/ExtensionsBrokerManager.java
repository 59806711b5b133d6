/*
 * Declares the asynchronous removal of one broker from a named cluster, optionally shutting the
 * broker down.
 */
package io.confluent.kafkarest.controllers;

import io.confluent.kafkarest.entities.BrokerRemoval;

import java.util.concurrent.CompletableFuture;

public interface ExtensionsBrokerManager {

  CompletableFuture<BrokerRemoval> removeBroker(
      String clusterId, int brokerId, boolean shouldShutdown);
}
