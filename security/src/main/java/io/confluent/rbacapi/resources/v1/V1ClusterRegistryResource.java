/*
 * GET /1.0/registry/clusters returns the registry service's list of clusters as JSON, exactly as
 * the service gives it.
 */
package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.services.ClusterInfo;
import io.confluent.rbacapi.services.ClusterRegistryService;

import java.util.List;
import java.util.Objects;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/1.0/registry/clusters")
public class V1ClusterRegistryResource {

  private final ClusterRegistryService clusterRegistryService;

  public V1ClusterRegistryResource(ClusterRegistryService clusterRegistryService) {
    // Rejects a null service at construction instead of failing on the first request.
    this.clusterRegistryService = Objects.requireNonNull(clusterRegistryService);
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public List<ClusterInfo> clusters() {
    return clusterRegistryService.getClusters();
  }
}
