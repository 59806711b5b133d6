package io.confluent.rbacapi.resources.v2;

import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.security.authorizer.Authorizer;

/** Its endpoints are not part of this application yet; the app registers it as it is. */
public class V2AuthorizeResource {

  public V2AuthorizeResource(Authorizer authorizer, SecurityMetadataAuthorizer metadataAuthorizer) {
  }
}
