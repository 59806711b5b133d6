package io.confluent.security.auth.metadata;

import io.confluent.security.rbac.RbacRoles;

/** The broker's cache of security metadata. */
public interface AuthCache {

  RbacRoles rbacRoles();
}
