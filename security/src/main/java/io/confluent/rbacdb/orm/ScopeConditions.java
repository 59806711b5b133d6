/*
 * Turns a Scope into jOOQ conditions on five role_binding columns: organization, account, cloud
 * cluster, cluster type and logical cluster. Each column is paired with the CloudScope part at the
 * same index. Exact matching compares all five columns and treats null as equal to null.
 * Descendant matching ignores the unset parts, and the combined form adds one clause for each
 * ancestor level.
 */
package io.confluent.rbacdb.orm;

import static io.confluent.rbacdb.jooq.Tables.ROLE_BINDING;
import static io.confluent.rbacdb.orm.NullConsideringEqConditions.bothNullOrEq;

import io.confluent.cloud.rbac.CloudScope;
import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.List;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.impl.DSL;

/** Conditions on the scope columns of role_binding, from the top of the hierarchy down. */
public final class ScopeConditions {

  private ScopeConditions() {
  }

  /**
   * This order has to match values(), because index i of both lists refers to the same scope part.
   */
  private static List<Field<String>> fields() {
    return List.of(ROLE_BINDING.ORGANIZATION_ID, ROLE_BINDING.ACCOUNT_ID,
        ROLE_BINDING.CLOUD_CLUSTER_ID, ROLE_BINDING.CLUSTER_TYPE, ROLE_BINDING.LOGICAL_CLUSTER_ID);
  }

  private static List<String> values(Scope scope) {
    CloudScope cloudScope = new CloudScope(scope);
    // An ArrayList because scope parts can be null, and List.of rejects nulls.
    List<String> values = new ArrayList<>();
    values.add(cloudScope.orgId);
    values.add(cloudScope.accountId);
    values.add(cloudScope.cloudClusterId);
    values.add(cloudScope.clusterType);
    values.add(cloudScope.logicalClusterId);
    return values;
  }

  public static Condition getExactScopeCondition(Scope scope) {
    List<String> values = values(scope);
    Condition condition = DSL.trueCondition();
    for (int i = 0; i < values.size(); i++) {
      // Unset parts must also be null in the row, so a cluster-level scope does not match a row
      // that sets a logical cluster.
      condition = condition.and(bothNullOrEq(fields().get(i), values.get(i)));
    }
    return condition;
  }

  /** This scope and every scope below it: the parts this scope sets are equal. */
  public static Condition getDescendantScopesCondition(Scope scope) {
    List<String> values = values(scope);
    Condition condition = DSL.trueCondition();
    for (int i = 0; i < values.size(); i++) {
      // Null parts are left unconstrained; e.g. organization o1 with every other part null matches
      // every row in o1. A scope with all five parts null yields a condition that matches every
      // row.
      if (values.get(i) != null) {
        condition = condition.and(fields().get(i).eq(values.get(i)));
      }
    }
    return condition;
  }

  /** The scopes below this one, and those above it from its organization down. */
  public static Condition getAncestorAndDescendantScopesCondition(Scope scope) {
    List<String> values = values(scope);
    Condition condition = getDescendantScopesCondition(scope);
    // Depth is the number of leading parts an ancestor sets, and the loop stops at the first null
    // part. E.g. o1, a1, null, null, null adds depth 1 (o1, the rest null) and depth 2 (o1, a1,
    // the rest null), and depth 2 is the scope itself, which is already covered. A five-part scope
    // adds depths 1 to 4.
    for (int depth = 1; depth < values.size() && values.get(depth - 1) != null; depth++) {
      Condition ancestor = DSL.trueCondition();
      for (int i = 0; i < values.size(); i++) {
        ancestor = ancestor.and(i < depth
            ? fields().get(i).eq(values.get(i)) : fields().get(i).isNull());
      }
      condition = condition.or(ancestor);
    }
    return condition;
  }
}
