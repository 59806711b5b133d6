/*
 * Resource class built from a RoleBindingProcessing, the SecurityMetadataAuthorizer and the
 * ClusterRegistryService.
 */
package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacapi.services.RoleBindingProcessing;

public class V1OperationsResource {

  public V1OperationsResource(RoleBindingProcessing roleBindingProcessing,
      SecurityMetadataAuthorizer metadataAuthorizer, ClusterRegistryService clusterRegistryService) {
  }
}
