/*
 * Resource class built from the AuthCache, the SecurityMetadataAuthorizer and the
 * ClusterRegistryService it receives.
 */
package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.security.auth.metadata.AuthCache;

public class V1LookupResource {

  public V1LookupResource(AuthCache authCache, SecurityMetadataAuthorizer metadataAuthorizer,
      ClusterRegistryService clusterRegistryService) {
  }
}
