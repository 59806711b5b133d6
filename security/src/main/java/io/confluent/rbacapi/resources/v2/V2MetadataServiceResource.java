/*
 * Serves the v1 metadata service endpoints again under /v2alpha1/metadataClusterId, passing the
 * auth store and metadata cluster id straight to the v1 constructor.
 */
package io.confluent.rbacapi.resources.v2;

import io.confluent.rbacapi.resources.v1.V1MetadataServiceResource;
import io.confluent.security.auth.metadata.AuthStore;

import javax.ws.rs.Path;

@Path("/v2alpha1/metadataClusterId")
public class V2MetadataServiceResource extends V1MetadataServiceResource {

  public V2MetadataServiceResource(AuthStore authStore, String metadataClusterId) {
    super(authStore, metadataClusterId);
  }
}
