/*
 * Read-only role catalogue. GET /1.0/roles lists all roles from RbacRoles, and GET
 * /1.0/roles/{roleName} returns one, both as JSON.
 */
package io.confluent.rbacapi.resources.v1;

import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/1.0/roles")
@Produces(MediaType.APPLICATION_JSON)
public class V1RolesResource {

  private final RbacRoles rbacRoles;

  public V1RolesResource(RbacRoles rbacRoles) {
    this.rbacRoles = Objects.requireNonNull(rbacRoles);
  }

  @GET
  public Collection<Role> roles() {
    return rbacRoles.roles();
  }

  @GET
  @Path("/{roleName}")
  public Role role(@PathParam("roleName") String roleName) {
    // A null from role() for an unknown name becomes a 404, so /1.0/roles/Foo fails with "Role Foo
    // not found".
    return Optional.ofNullable(rbacRoles.role(roleName))
        .orElseThrow(() -> new NotFoundException("Role " + roleName + " not found"));
  }
}
