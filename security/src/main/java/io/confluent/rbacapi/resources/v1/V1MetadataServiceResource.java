/*
 * GET /1.0/metadataClusterId returns the metadata cluster id as plain text.
 */
package io.confluent.rbacapi.resources.v1;

import io.confluent.security.auth.metadata.AuthStore;

import java.util.Objects;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/1.0/metadataClusterId")
public class V1MetadataServiceResource {

  private final String metadataClusterId;

  public V1MetadataServiceResource(AuthStore authStore, String metadataClusterId) {
    // The id is fixed at construction, so every request returns the same value.
    this.metadataClusterId = Objects.requireNonNull(metadataClusterId);
  }

  @GET
  @Produces(MediaType.TEXT_PLAIN)
  public String metadataClusterId() {
    return metadataClusterId;
  }
}
