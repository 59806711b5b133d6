/*
 * Resource class built from an AuthStore, a V2CloudRbacStorageService, the
 * SecurityMetadataAuthorizer, a cloud CRN authority and a FeatureConfigurationService.
 */
package io.confluent.rbacapi.resources.v2;

import io.confluent.cloud.rbac.V2CloudRbacStorageService;
import io.confluent.crn.ConfluentCloudCrnAuthority;
import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.rbacapi.services.FeatureConfigurationService;
import io.confluent.security.auth.metadata.AuthStore;

public class V2CloudRbacRoleBindingResource {

  public V2CloudRbacRoleBindingResource(AuthStore authStore, V2CloudRbacStorageService storageService,
      SecurityMetadataAuthorizer metadataAuthorizer, ConfluentCloudCrnAuthority crnAuthority,
      FeatureConfigurationService featureConfigurationService) {
  }
}
