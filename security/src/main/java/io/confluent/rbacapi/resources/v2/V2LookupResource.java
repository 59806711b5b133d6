/*
 * Lookup resource type constructed from the auth cache, the metadata authorizer and the cluster
 * registry service; it declares no endpoints.
 */
package io.confluent.rbacapi.resources.v2;

import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.security.auth.metadata.AuthCache;

public class V2LookupResource {

  public V2LookupResource(AuthCache authCache, SecurityMetadataAuthorizer metadataAuthorizer,
      ClusterRegistryService clusterRegistryService) {
  }
}
