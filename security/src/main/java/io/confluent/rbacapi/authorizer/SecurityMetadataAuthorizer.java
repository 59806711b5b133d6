/*
 * Type handed to several resources, built from an Authorizer and the Scope of the metadata
 * cluster.
 */
package io.confluent.rbacapi.authorizer;

import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.Scope;

public class SecurityMetadataAuthorizer {

  public SecurityMetadataAuthorizer(Authorizer authorizer, Scope metadataClusterScope) {
  }
}
