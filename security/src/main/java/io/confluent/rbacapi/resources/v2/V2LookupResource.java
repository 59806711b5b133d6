package io.confluent.rbacapi.resources.v2;

import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.security.auth.metadata.AuthCache;

/** Its endpoints are not part of this application yet; the app registers it as it is. */
public class V2LookupResource {

  public V2LookupResource(AuthCache authCache, SecurityMetadataAuthorizer metadataAuthorizer,
      ClusterRegistryService clusterRegistryService) {
  }
}
