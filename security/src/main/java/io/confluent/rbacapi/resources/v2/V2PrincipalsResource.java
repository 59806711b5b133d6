/*
 * Principals resource type constructed from the auth store, metadata authorizer, a timeout in
 * nanoseconds, the cluster registry, a CRN authority, a JSON mapper, cloud RBAC storage and
 * feature configuration.
 */
package io.confluent.rbacapi.resources.v2;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.cloud.rbac.V2CloudRbacStorageService;
import io.confluent.crn.ConfluentServerCrnAuthority;
import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacapi.services.FeatureConfigurationService;
import io.confluent.security.auth.metadata.AuthStore;

public class V2PrincipalsResource {

  /**
   * The constructor keeps none of its arguments, so an instance holds no state.
   */
  public V2PrincipalsResource(AuthStore authStore, SecurityMetadataAuthorizer metadataAuthorizer,
      Long timeoutNanos, ClusterRegistryService clusterRegistryService,
      ConfluentServerCrnAuthority crnAuthority, ObjectMapper objectMapper,
      V2CloudRbacStorageService storageService,
      FeatureConfigurationService featureConfigurationService) {
  }
}
