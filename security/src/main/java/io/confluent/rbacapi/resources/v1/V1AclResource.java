package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.security.auth.metadata.AuthStore;

/** Its endpoints are not part of this application yet; the app registers it as it is. */
public class V1AclResource {

  public V1AclResource(AuthStore authStore, SecurityMetadataAuthorizer metadataAuthorizer, Long timeoutNanos) {
  }
}
