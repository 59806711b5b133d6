/*
 * Declares asynchronous cluster link operations on a cluster: listing the links, getting one by
 * name as an Optional, creating one and deleting one, the last two with a validate-only flag.
 */
package io.confluent.kafkarest.controllers;

import io.confluent.kafkarest.entities.Link;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface LinkManager {

  CompletableFuture<List<Link>> listLinks(String clusterId);

  CompletableFuture<Optional<Link>> getLink(String clusterId, String linkName);

  /**
   * Creation takes optional source and destination cluster ids alongside the local cluster id.
   */
  CompletableFuture<Void> createLink(
      String localClusterId,
      Optional<String> sourceClusterId,
      Optional<String> destinationClusterId,
      String linkName,
      Map<String, String> configs,
      boolean validateLink,
      boolean validateOnly);

  CompletableFuture<Void> deleteLink(
      String clusterId, String linkName, boolean force, boolean validateOnly);
}
