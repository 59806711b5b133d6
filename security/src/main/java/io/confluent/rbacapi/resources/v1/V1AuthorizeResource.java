/*
 * Resource class built from an Authorizer and the SecurityMetadataAuthorizer.
 */
package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.security.authorizer.Authorizer;

public class V1AuthorizeResource {

  public V1AuthorizeResource(Authorizer authorizer, SecurityMetadataAuthorizer metadataAuthorizer) {
  }
}
