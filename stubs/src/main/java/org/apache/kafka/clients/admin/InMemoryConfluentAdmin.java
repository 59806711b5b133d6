/*
 * Stand-in for the broker's admin client with its cluster-link and broker-removal extensions: an
 * in-memory cluster on Kafka's MockAdminClient that keeps its links and its brokers.
 */
package org.apache.kafka.clients.admin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.errors.BrokerNotAvailableException;
import org.apache.kafka.common.errors.ClusterLinkExistsException;
import org.apache.kafka.common.errors.ClusterLinkNotFoundException;
import org.apache.kafka.common.errors.InvalidRequestException;
import org.apache.kafka.common.internals.KafkaFutureImpl;

/**
 * Every call completes its future before it returns and changes only in-memory maps, whereas a
 * real admin client's futures complete only when the brokers answer.
 */
public class InMemoryConfluentAdmin extends MockAdminClient implements ConfluentAdmin {

  private final String clusterId;
  private final Map<String, ClusterLinkDescription> links = new LinkedHashMap<>();
  private final Map<String, List<String>> mirrorTopics = new LinkedHashMap<>();
  private final Map<Integer, Boolean> removedBrokers = new LinkedHashMap<>();

  public InMemoryConfluentAdmin(String clusterId, int numBrokers) {
    this(clusterId, IntStream.range(0, numBrokers)
        .mapToObj(id -> new Node(id, "localhost", 9092 + id)).collect(Collectors.toList()));
  }

  private InMemoryConfluentAdmin(String clusterId, List<Node> brokers) {
    super(brokers, brokers.get(0));
    this.clusterId = clusterId;
  }

  @Override
  public synchronized DescribeClusterResult describeCluster(DescribeClusterOptions options) {
    // MockAdminClient would report its own fixed cluster id; this keeps its nodes and controller
    // but returns the id given to the constructor.
    DescribeClusterResult result = super.describeCluster(options);
    return new DescribeClusterResult(result.nodes(), result.controller(),
        KafkaFuture.completedFuture(clusterId), result.authorizedOperations());
  }

  public synchronized void mirrorTopic(String linkName, String topic) {
    mirrorTopics.computeIfAbsent(linkName, name -> new ArrayList<>()).add(topic);
  }

  public synchronized Map<Integer, Boolean> removedBrokers() {
    return Map.copyOf(removedBrokers);
  }

  @Override
  public synchronized DescribeClusterLinksResult describeClusterLinks(
      DescribeClusterLinksOptions options) {
    List<ClusterLinkDescription> result = links.values().stream()
        .map(link -> new ClusterLinkDescription(link.linkName(), link.clusterLinkId(),
            link.remoteClusterId(), link.linkMode(), options.includeTopics()
                ? Optional.<Collection<String>>of(
                    List.copyOf(mirrorTopics.getOrDefault(link.linkName(), List.of())))
                : Optional.empty()))
        .collect(Collectors.toList());
    return new DescribeClusterLinksResult(KafkaFuture.completedFuture(result));
  }

  @Override
  public synchronized CreateClusterLinksResult createClusterLinks(
      Collection<NewClusterLink> clusterLinks, CreateClusterLinksOptions options) {
    for (NewClusterLink link : clusterLinks) {
      if (links.containsKey(link.linkName())) {
        return new CreateClusterLinksResult(failed(
            new ClusterLinkExistsException("Cluster link '" + link.linkName() + "' exists.")));
      }
      // Link validation here only checks that a remote cluster id was given and never contacts
      // that cluster, as a broker validating a link would.
      if (options.validateLink() && link.clusterId() == null) {
        return new CreateClusterLinksResult(failed(new InvalidRequestException(
            "Cluster link '" + link.linkName() + "' has no remote cluster id.")));
      }
    }
    if (!options.validateOnly()) {
      for (NewClusterLink link : clusterLinks) {
        String mode = link.configs().getOrDefault("link.mode", "DESTINATION");
        links.put(link.linkName(), new ClusterLinkDescription(link.linkName(), Uuid.randomUuid(),
            link.clusterId(), ClusterLinkDescription.LinkMode.valueOf(mode), Optional.empty()));
      }
    }
    return new CreateClusterLinksResult(KafkaFuture.completedFuture(null));
  }

  @Override
  public synchronized DeleteClusterLinksResult deleteClusterLinks(
      Collection<String> linkNames, DeleteClusterLinksOptions options) {
    for (String name : linkNames) {
      if (!links.containsKey(name)) {
        return new DeleteClusterLinksResult(failed(
            new ClusterLinkNotFoundException("Cluster link '" + name + "' does not exist.")));
      }
      if (!options.force() && mirrorTopics.containsKey(name)) {
        return new DeleteClusterLinksResult(failed(new InvalidRequestException(
            "Cluster link '" + name + "' has mirror topics; deleting it needs force.")));
      }
    }
    if (!options.validateOnly()) {
      linkNames.forEach(name -> {
        links.remove(name);
        mirrorTopics.remove(name);
      });
    }
    return new DeleteClusterLinksResult(KafkaFuture.completedFuture(null));
  }

  @Override
  public synchronized RemoveBrokersResult removeBrokers(
      List<Integer> brokersToRemove, RemoveBrokersOptions options) {
    List<Integer> known = brokers().stream().map(Node::id).collect(Collectors.toList());
    for (Integer id : brokersToRemove) {
      if (!known.contains(id) || removedBrokers.containsKey(id)) {
        return new RemoveBrokersResult(
            failed(new BrokerNotAvailableException("Broker " + id + " is not in the cluster.")));
      }
    }
    // Removal only records the shouldShutdown flag per id; no broker is drained or shut down, and
    // describeCluster still lists it.
    brokersToRemove.forEach(id -> removedBrokers.put(id, options.shouldShutdown()));
    return new RemoveBrokersResult(KafkaFuture.completedFuture(null));
  }

  private static KafkaFuture<Void> failed(Exception error) {
    KafkaFutureImpl<Void> future = new KafkaFutureImpl<>();
    future.completeExceptionally(error);
    return future;
  }
}
