/*
 * Gatekeeper type constructed from an authorizer, the auth cache and the metadata cluster id.
 */
package io.confluent.rbacapi.services;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Authorizer;

public class ClusterRegistryGatekeeper {

  public ClusterRegistryGatekeeper(Authorizer authorizer, AuthCache authCache,
      String metadataClusterId) {
  }
}
