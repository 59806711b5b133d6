/*
 * A resource class constructed from the security metadata store, a metadata authorizer and a
 * timeout in nanoseconds.
 */
package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.security.auth.metadata.AuthStore;

public class V1AclResource {

  public V1AclResource(AuthStore authStore, SecurityMetadataAuthorizer metadataAuthorizer, Long timeoutNanos) {
  }
}
