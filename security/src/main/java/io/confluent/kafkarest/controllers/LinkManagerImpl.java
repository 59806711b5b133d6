/*
 * Serves listing, lookup, creation and deletion of cluster links through the admin client. Each
 * operation first resolves the requested cluster through the cluster manager and fails if it is
 * absent; only then does it issue the describe, create or delete call. Describe results are turned
 * into Link entities, and a missing topic list becomes an empty one. All four public operations
 * share a 60-second timeout and pass their final future through
 * ErrorUtils.catchClusterLinkingExceptions before returning it.
 */
package io.confluent.kafkarest.controllers;

import com.google.common.collect.ImmutableList;

import io.confluent.kafkarest.common.KafkaFutures;
import io.confluent.kafkarest.entities.Cluster;
import io.confluent.kafkarest.entities.Link;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.kafka.clients.admin.ClusterLinkDescription;
import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.clients.admin.CreateClusterLinksOptions;
import org.apache.kafka.clients.admin.DeleteClusterLinksOptions;
import org.apache.kafka.clients.admin.DescribeClusterLinksOptions;
import org.apache.kafka.clients.admin.NewClusterLink;

final class LinkManagerImpl implements LinkManager {

  private final ConfluentAdmin adminClient;
  private final ClusterManager clusterManager;
  /**
   * Sixty seconds is 60000 ms, which fits in an int, so the Math.toIntExact call at each use does
   * not throw.
   */
  private static final Duration DEFAULT_METADATA_TIMEOUT = Duration.ofSeconds(60);
  /**
   * Shared by listLinks and getLink so both request the per-link topic lists that toLink copies,
   * under the same timeout that create and delete use.
   */
  DescribeClusterLinksOptions DESCRIBE_CLUSTER_LINKS_OPTIONS =
      new DescribeClusterLinksOptions()
          .includeTopics(true)
          .timeoutMs(Math.toIntExact(DEFAULT_METADATA_TIMEOUT.toMillis()));

  @Inject
  LinkManagerImpl(ConfluentAdmin adminClient, ClusterManager clusterManager) {
    this.adminClient = Objects.requireNonNull(adminClient);
    this.clusterManager = Objects.requireNonNull(clusterManager);
  }

  /**
   * Completes with the cluster when the cluster manager finds it; otherwise
   * Entities.checkEntityExists fails the future with a message naming clusterId, so stages chained
   * after it never reach the admin client.
   */
  private CompletableFuture<Cluster> getValidCluster(String clusterId) {
    return clusterManager
        .getCluster(clusterId)
        .thenApply(
            cluster -> Entities.checkEntityExists(cluster, "Cluster %s cannot be found.", clusterId));
  }

  /**
   * When the description carries no topic list, the Optional is empty and an empty immutable list
   * is used instead, so Link always receives a non-null topic list.
   */
  private static Link toLink(ClusterLinkDescription description) {
    return Link.create(
        description.linkName(),
        description.remoteClusterId(),
        description.clusterLinkId(),
        description.linkMode(),
        description
            .topics()
            .map(topics -> topics.stream().collect(ImmutableList.toImmutableList()))
            .orElse(new ImmutableList.Builder<String>().build()));
  }

  private static List<Link> toLinks(Collection<ClusterLinkDescription> links) {
    return links.stream().map(LinkManagerImpl::toLink).collect(Collectors.toList());
  }

  /**
   * Matches linkName with case-sensitive equals and returns an empty Optional when no description
   * has that name; with findAny, if several descriptions shared the name, any one of them could be
   * returned.
   */
  private static Optional<Link> filterLink(
      Collection<ClusterLinkDescription> links, String linkName) {
    return links.stream()
        .filter(description -> description.linkName().equals(linkName))
        .map(LinkManagerImpl::toLink)
        .findAny();
  }

  @Override
  public CompletableFuture<List<Link>> listLinks(String clusterId) {
    // The describe call is made only after the cluster check succeeds, and it returns every link
    // on the cluster.
    CompletableFuture<List<Link>> result =
        getValidCluster(clusterId)
            .thenCompose(
                cluster ->
                    KafkaFutures.toCompletableFuture(
                        adminClient.describeClusterLinks(DESCRIBE_CLUSTER_LINKS_OPTIONS).result()))
            .thenApply(LinkManagerImpl::toLinks);
    return ErrorUtils.catchClusterLinkingExceptions(result);
  }

  @Override
  public CompletableFuture<Optional<Link>> getLink(String clusterId, String linkName) {
    // Filtering happens on the client side: all links are described and filterLink picks the one
    // whose name matches.
    CompletableFuture<Optional<Link>> result =
        getValidCluster(clusterId)
            .thenCompose(
                cluster ->
                    KafkaFutures.toCompletableFuture(
                            adminClient.describeClusterLinks(DESCRIBE_CLUSTER_LINKS_OPTIONS).result())
                        .thenApply(description -> filterLink(description, linkName)));
    return ErrorUtils.catchClusterLinkingExceptions(result);
  }

  @Override
  public CompletableFuture<Void> createLink(
      String localClusterId,
      Optional<String> sourceClusterId,
      Optional<String> destinationClusterId,
      String linkName,
      Map<String, String> configs,
      boolean validateLink,
      boolean validateOnly) {

    CreateClusterLinksOptions createOptions =
        new CreateClusterLinksOptions()
            .timeoutMs(Math.toIntExact(DEFAULT_METADATA_TIMEOUT.toMillis()))
            .validateLink(validateLink)
            .validateOnly(validateOnly);

    final String linkModeProp = "link.mode";
    final String destinationLinkMode = "DESTINATION";

    // Picks which caller-supplied id becomes the remote cluster: destinationClusterId only when
    // link.mode is present and not exactly DESTINATION. For example, link.mode=SOURCE picks
    // destinationClusterId, while link.mode=DESTINATION or no link.mode picks sourceClusterId. The
    // comparison is case-sensitive, so a lower-case destination also picks destinationClusterId.
    Optional<String> remoteClusterId =
        configs.containsKey(linkModeProp) && !configs.get(linkModeProp).equals(destinationLinkMode)
            ? destinationClusterId
            : sourceClusterId;

    // Link constructor takes null values, Optional prevents it
    NewClusterLink link = new NewClusterLink(linkName, remoteClusterId.orElse(null), configs);

    // The link is built before the cluster check, but the create request is sent only once the
    // local cluster is found; the future completes when that single-entry request's all() future
    // does.
    CompletableFuture<Void> result =
        getValidCluster(localClusterId)
            .thenCompose(
                cluster ->
                    KafkaFutures.toCompletableFuture(
                        adminClient
                            .createClusterLinks(Collections.singletonList(link), createOptions)
                            .all()));
    return ErrorUtils.catchClusterLinkingExceptions(result);
  }

  @Override
  public CompletableFuture<Void> deleteLink(
      String clusterId, String linkName, boolean force, boolean validateOnly) {
    DeleteClusterLinksOptions deleteOptions =
        new DeleteClusterLinksOptions()
            .timeoutMs(Math.toIntExact(DEFAULT_METADATA_TIMEOUT.toMillis()))
            .force(force)
            .validateOnly(validateOnly);

    // thenApply issues the delete only after the cluster is validated, and thenCompose then waits
    // on the request's all() future, so the returned future completes only when the delete request
    // itself completes.
    CompletableFuture<Void> result =
        getValidCluster(clusterId)
            .thenApply(
                cluster ->
                    adminClient.deleteClusterLinks(Collections.singletonList(linkName), deleteOptions))
            .thenCompose(deleteResult -> KafkaFutures.toCompletableFuture(deleteResult.all()));

    return ErrorUtils.catchClusterLinkingExceptions(result);
  }
}
