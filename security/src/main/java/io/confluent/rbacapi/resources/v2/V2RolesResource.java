/*
 * Serves the v1 role endpoints again under /v2alpha1/roles, backed by the given RbacRoles.
 */
package io.confluent.rbacapi.resources.v2;

import io.confluent.rbacapi.resources.v1.V1RolesResource;
import io.confluent.security.rbac.RbacRoles;

import javax.ws.rs.Path;

@Path("/v2alpha1/roles")
public class V2RolesResource extends V1RolesResource {

  public V2RolesResource(RbacRoles rbacRoles) {
    super(rbacRoles);
  }
}
