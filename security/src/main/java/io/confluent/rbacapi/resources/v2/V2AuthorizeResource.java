/*
 * Resource class built from an Authorizer and the SecurityMetadataAuthorizer.
 */
package io.confluent.rbacapi.resources.v2;

import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.security.authorizer.Authorizer;

public class V2AuthorizeResource {

  public V2AuthorizeResource(Authorizer authorizer, SecurityMetadataAuthorizer metadataAuthorizer) {
  }
}
