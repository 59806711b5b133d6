/*
 * Exposes a DELETE endpoint that asks the broker manager to remove one broker from a cluster and
 * answers 202 Accepted with a JSON description of the removal. The manager is obtained through a
 * Provider on each request. Its future is mapped into a response whose links and resource name
 * toBrokerRemovalData builds from the cluster and broker ids using the URL and CRN factories.
 */
package io.confluent.kafkarest.resources.v3;

import io.confluent.kafkarest.controllers.ExtensionsBrokerManager;
import io.confluent.kafkarest.entities.BrokerRemoval;
import io.confluent.kafkarest.entities.BrokerTaskType;
import io.confluent.kafkarest.entities.v3.BrokerRemovalData;
import io.confluent.kafkarest.entities.v3.GetBrokerRemovalResponse;
import io.confluent.kafkarest.entities.v3.Resource;
import io.confluent.kafkarest.extension.ResourceAccesslistFeature;
import io.confluent.kafkarest.resources.AsyncResponses;
import io.confluent.kafkarest.response.CrnFactory;
import io.confluent.kafkarest.response.UrlFactory;
import io.confluent.rest.annotations.PerformanceMetric;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v3/clusters/{clusterId}/brokers")
@ResourceAccesslistFeature.ResourceName("api.v3.brokers.*")
public final class ExtensionsBrokersResource {

  private final CrnFactory crnFactory;
  private final UrlFactory urlFactory;
  /**
   * Held as a Provider, so the manager instance is obtained through get() on each request rather
   * than fixed when the resource is constructed.
   */
  private final Provider<ExtensionsBrokerManager> extensionsBrokerManager;

  @Inject
  public ExtensionsBrokersResource(
      Provider<ExtensionsBrokerManager> extensionsBrokerManager,
      CrnFactory crnFactory,
      UrlFactory urlFactory) {
    this.extensionsBrokerManager = Objects.requireNonNull(extensionsBrokerManager);
    this.crnFactory = Objects.requireNonNull(crnFactory);
    this.urlFactory = Objects.requireNonNull(urlFactory);
  }

  /**
   * should_shutdown defaults to true when the query parameter is omitted and is passed unchanged
   * to the manager together with the path's cluster and broker ids.
   */
  @DELETE
  @Path("/{brokerId}")
  @Produces(MediaType.APPLICATION_JSON)
  @PerformanceMetric("v3.brokers.delete")
  @ResourceAccesslistFeature.ResourceName("api.v3.brokers.delete")
  public void removeBroker(
      @Suspended AsyncResponse asyncResponse,
      @PathParam("clusterId") String clusterId,
      @PathParam("brokerId") Integer brokerId,
      @DefaultValue("true") @QueryParam("should_shutdown") boolean shouldShutdown) {

    CompletableFuture<GetBrokerRemovalResponse> response =
        extensionsBrokerManager
            .get()
            .removeBroker(clusterId, brokerId, shouldShutdown)
            .thenApply(
                brokerRemoval ->
                    GetBrokerRemovalResponse.create(
                        toBrokerRemovalData(urlFactory, crnFactory, brokerRemoval)));

    // The status is always 202 Accepted; the still-pending response future goes to
    // AsyncResponseBuilder along with the suspended request, so this method returns without
    // waiting for the removal.
    AsyncResponses.AsyncResponseBuilder.from(Response.status(Response.Status.ACCEPTED))
        .entity(response)
        .asyncResume(asyncResponse);
  }

  /**
   * Package-visible and static, so it needs no resource instance. Every URL and CRN comes from the
   * removal's own cluster and broker ids, not from the request path. For cluster c1 and broker 3,
   * the self link uses the segments v3, clusters, c1, brokers, 3, and the resource name uses
   * kafka, c1, broker, 3.
   */
  static BrokerRemovalData toBrokerRemovalData(
      UrlFactory urlFactory, CrnFactory crnFactory, BrokerRemoval brokerRemoval) {
    // The broker relationship points at the same path as the self link, while the broker-task
    // relationship extends that path with tasks and the remove-broker task type.
    return BrokerRemovalData.fromBrokerRemoval(brokerRemoval)
        .setMetadata(
            Resource.Metadata.builder()
                .setSelf(
                    urlFactory.create(
                        "v3",
                        "clusters",
                        brokerRemoval.getClusterId(),
                        "brokers",
                        Integer.toString(brokerRemoval.getBrokerId())))
                .setResourceName(
                    crnFactory.create(
                        "kafka",
                        brokerRemoval.getClusterId(),
                        "broker",
                        Integer.toString(brokerRemoval.getBrokerId())))
                .build())
        .setBrokerTask(
            Resource.Relationship.create(
                urlFactory.create(
                    "v3",
                    "clusters",
                    brokerRemoval.getClusterId(),
                    "brokers",
                    Integer.toString(brokerRemoval.getBrokerId()),
                    "tasks",
                    BrokerTaskType.REMOVE_BROKER.getBrokerTaskType())))
        .setBroker(
            Resource.Relationship.create(
                urlFactory.create(
                    "v3",
                    "clusters",
                    brokerRemoval.getClusterId(),
                    "brokers",
                    Integer.toString(brokerRemoval.getBrokerId()))))
        .build();
  }
}
