package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.security.auth.metadata.AuthCache;

/** Its endpoints are not part of this application yet; the app registers it as it is. */
public class V1UserGroupResource {

  public V1UserGroupResource(AuthCache authCache, ClusterRegistryService clusterRegistryService) {
  }
}
