/*
 * Resource class built from an AuthCache and the ClusterRegistryService.
 */
package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.security.auth.metadata.AuthCache;

public class V1UserGroupResource {

  public V1UserGroupResource(AuthCache authCache, ClusterRegistryService clusterRegistryService) {
  }
}
