/*
 * Type constructed from an authorizer and the auth cache; it keeps no state.
 */
package io.confluent.rbacapi.services;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Authorizer;

public class RoleBindingProcessing {

  public RoleBindingProcessing(Authorizer authorizer, AuthCache authCache) {
  }
}
