package io.confluent.security.rbac;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Selects role bindings under a scope, optionally by principal, role and resource; a null field
 * matches anything.
 */
public class RoleBindingFilter {

  private final KafkaPrincipal principal;
  private final String role;
  private final Scope scope;
  private final ResourcePatternFilter resourceFilter;

  public RoleBindingFilter(KafkaPrincipal principal, String role, Scope scope,
      ResourcePatternFilter resourceFilter) {
    this.principal = principal;
    this.role = role;
    this.scope = scope;
    this.resourceFilter = resourceFilter;
  }

  public Scope scope() {
    return scope;
  }

  /**
   * The binding if it matches, null if not. For a role bound with resources, a resource filter
   * keeps only the matching resources, and a binding with none of them doesn't match.
   */
  public RoleBinding matchingBinding(RoleBinding binding, boolean bindWithResource) {
    if ((principal != null && !principal.equals(binding.principal()))
        || (role != null && !role.equals(binding.role()))) {
      return null;
    }
    if (!bindWithResource || resourceFilter == null) {
      return binding;
    }
    List<ResourcePattern> resources = binding.resources().stream()
        .filter(resourceFilter::matches)
        .collect(Collectors.toList());
    return resources.isEmpty() ? null
        : new RoleBinding(binding.principal(), binding.role(), binding.scope(), resources);
  }
}
