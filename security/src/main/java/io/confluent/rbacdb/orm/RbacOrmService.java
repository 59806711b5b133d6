/*
 * Contract for a store of cloud role bindings. Most writes take the calling principal and a
 * reason, and they add, remove, replace or duplicate bindings by principal, role, scope and
 * resource pattern. Reads select bindings by principal, role, resource pattern, scopes, id or
 * filter and return them either as cloud bindings or as plain RoleBinding sets. The contract also
 * exposes connection counters and a health check.
 */
package io.confluent.rbacdb.orm;

import io.confluent.cloud.rbac.CloudRoleBinding;
import io.confluent.rbacdb.jooq.tables.records.RoleBindingRecord;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourcePatternFilter;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;
import io.confluent.security.rbac.RoleBindingFilter;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

public interface RbacOrmService {

  CloudRoleBinding addRoleBinding(KafkaPrincipal callingPrincipal, KafkaPrincipal targetPrincipal,
      String role, Scope scope, String reason);

  /**
   * The Optional result allows for no binding being removed.
   */
  Optional<CloudRoleBinding> removeRoleBinding(KafkaPrincipal callingPrincipal,
      KafkaPrincipal targetPrincipal, String role, Scope scope, String reason);

  /**
   * Takes a collection of resource patterns under one principal, role and scope and returns a
   * collection of bindings.
   */
  Collection<CloudRoleBinding> addResourceRoleBindings(KafkaPrincipal callingPrincipal,
      KafkaPrincipal principal, String role, Scope scope, Collection<ResourcePattern> newResources,
      String reason);

  CloudRoleBinding addRoleBindingForResourcePattern(KafkaPrincipal callingPrincipal,
      KafkaPrincipal principal, String role, Scope scope, ResourcePattern resourcePattern,
      String reason);

  Optional<CloudRoleBinding> removeRoleBindingForResourcePattern(KafkaPrincipal callingPrincipal,
      KafkaPrincipal principal, String role, Scope scope, ResourcePattern resourcePattern,
      String reason);

  /**
   * Takes filters rather than patterns, so one call can cover several stored patterns.
   */
  Collection<CloudRoleBinding> removeResourceRoleBindings(KafkaPrincipal callingPrincipal,
      KafkaPrincipal principal, String role, Scope scope,
      Collection<ResourcePatternFilter> deleteFilters, String reason);

  Collection<CloudRoleBinding> replaceResourceRoleBindings(KafkaPrincipal callingPrincipal,
      KafkaPrincipal principal, String role, Scope scope, Collection<ResourcePattern> resources,
      String reason);

  void removeAllRoleBindingsForPrincipal(KafkaPrincipal callingPrincipal, KafkaPrincipal principal,
      String reason);

  void removeAllRoleBindingsForScope(KafkaPrincipal callingPrincipal, Scope scope, String reason);

  /**
   * Works on organization ids instead of Scope objects.
   */
  void duplicateRoleBindingsForOrganization(KafkaPrincipal callingPrincipal, String sourceOrgId,
      String destinationOrgId, String reason);

  /**
   * Takes two id lists in one call, and the modifying principal comes last instead of first as in
   * the other writes.
   */
  Collection<CloudRoleBinding> deleteUndeleteRoleBindingsByIds(List<String> deleteIds,
      List<String> unDeleteIds, String reason, KafkaPrincipal modifiedBy);

  /**
   * The flag chooses whether deleted bindings are included, and the result is a list rather than a
   * set.
   */
  List<CloudRoleBinding> rbacCloudRoleBindings(KafkaPrincipal principal, String role,
      ResourcePattern resourcePattern, Set<Scope> scopes, boolean getDeletedRolebindings);

  Optional<CloudRoleBinding> rbacCloudRoleBinding(String id);

  Optional<CloudRoleBinding> rbacCloudRoleBinding(String id, boolean getDeletedRolebindings);

  /**
   * These overloads return plain RoleBinding sets, selected by scopes, by principal, by both, or
   * by a filter.
   */
  Set<RoleBinding> rbacRoleBindings(Set<Scope> targetScopes);

  Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal);

  Set<RoleBinding> rbacRoleBindings(KafkaPrincipal principal, Set<Scope> scopes);

  Set<RoleBinding> rbacRoleBindings(RoleBindingFilter filter);

  int countOrganizationCloudRoleBindings(String orgId);

  /**
   * Unlike the other reads, this one takes a reason and returns raw table records.
   */
  List<RoleBindingRecord> rbacRoleBindingRecordsIncludingDeleted(String reason);

  Collection<ResourcePattern> rbacResources(KafkaPrincipal principal, String role, Scope scope);

  Set<Scope> knownScopes();

  Set<Scope> allKnownScopes();

  /**
   * Counters for the store's database connections.
   */
  int getActiveConnections();

  int getTotalConnections();

  int getThreadsAwaitingConnection();

  /**
   * It returns nothing, so a failed check can only surface as an exception.
   */
  void healthcheck();
}
