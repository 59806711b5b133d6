/*
 * Immutable value of one principal's role in a scope with its resource patterns; equality over all
 * four fields makes equal bindings collapse in sets and maps.
 */
package io.confluent.security.rbac;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** A principal's role in a scope, on the given resources (none for a role on the whole scope). */
public class RoleBinding {

  private final KafkaPrincipal principal;
  private final String role;
  private final Scope scope;
  private final Set<ResourcePattern> resources;

  public RoleBinding(KafkaPrincipal principal, String role, Scope scope,
      Collection<ResourcePattern> resources) {
    this.principal = Objects.requireNonNull(principal);
    this.role = Objects.requireNonNull(role);
    this.scope = Objects.requireNonNull(scope);
    // Set.copyOf throws NullPointerException for a null collection or element and drops
    // duplicates, so [a, a] and [a] give equal bindings.
    this.resources = Set.copyOf(resources);
  }

  public KafkaPrincipal principal() {
    return principal;
  }

  public String role() {
    return role;
  }

  public Scope scope() {
    return scope;
  }

  public Set<ResourcePattern> resources() {
    return resources;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RoleBinding)) {
      return false;
    }
    RoleBinding other = (RoleBinding) o;
    // Resources compare as sets, so their order never matters.
    return principal.equals(other.principal) && role.equals(other.role)
        && scope.equals(other.scope) && resources.equals(other.resources);
  }

  @Override
  public int hashCode() {
    return Objects.hash(principal, role, scope, resources);
  }

  @Override
  public String toString() {
    return "RoleBinding(" + principal + ", " + role + ", " + scope + ", " + resources + ")";
  }
}
