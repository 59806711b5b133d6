/*
 * Resource class built from an AuthStore, the SecurityMetadataAuthorizer, a timeout in
 * nanoseconds, the ClusterRegistryService, a server CRN authority and an ObjectMapper.
 */
package io.confluent.rbacapi.resources.v1;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.crn.ConfluentServerCrnAuthority;
import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.security.auth.metadata.AuthStore;

public class V1PrincipalsResource {

  public V1PrincipalsResource(AuthStore authStore, SecurityMetadataAuthorizer metadataAuthorizer,
      Long timeoutNanos, ClusterRegistryService clusterRegistryService,
      ConfluentServerCrnAuthority crnAuthority, ObjectMapper objectMapper) {
  }
}
