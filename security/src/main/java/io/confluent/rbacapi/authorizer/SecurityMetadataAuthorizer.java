package io.confluent.rbacapi.authorizer;

import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.Scope;

import java.util.Objects;

/** Authorizes access to the security metadata of the metadata cluster's scope. */
public class SecurityMetadataAuthorizer {

  private final Authorizer authorizer;
  private final Scope metadataClusterScope;

  public SecurityMetadataAuthorizer(Authorizer authorizer, Scope metadataClusterScope) {
    this.authorizer = Objects.requireNonNull(authorizer);
    this.metadataClusterScope = Objects.requireNonNull(metadataClusterScope);
  }
}
