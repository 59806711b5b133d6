/*
 * Resource class built from an Authorizer, the SecurityMetadataAuthorizer and a cloud CRN
 * authority.
 */
package io.confluent.rbacapi.resources.v2;

import io.confluent.crn.ConfluentCloudCrnAuthority;
import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;
import io.confluent.security.authorizer.Authorizer;

public class V2CloudAuthorizeResource {

  public V2CloudAuthorizeResource(Authorizer authorizer, SecurityMetadataAuthorizer metadataAuthorizer,
      ConfluentCloudCrnAuthority crnAuthority) {
  }
}
