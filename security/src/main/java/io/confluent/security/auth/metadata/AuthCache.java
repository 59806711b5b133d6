/*
 * Exposes the role definitions that the security metadata cache holds.
 */
package io.confluent.security.auth.metadata;

import io.confluent.security.rbac.RbacRoles;

public interface AuthCache {

  RbacRoles rbacRoles();
}
