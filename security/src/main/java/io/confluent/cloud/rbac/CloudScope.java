/*
 * Converts between the generic Scope and named cloud scope parts. The constructor scans the scope
 * path for elements with the organization=, environment= and cloud-cluster= prefixes. It takes the
 * first entry of the clusters map as the cluster type and logical cluster id. getScope builds the
 * reverse, adding a path element only for each non-null id, in that fixed order.
 */
package io.confluent.cloud.rbac;

import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A cloud scope by its parts: organization, environment (account), cloud cluster, and one
 * cluster by type (the logical cluster). Any trailing part may be null.
 */
public class CloudScope {

  private static final String ORGANIZATION = "organization=";
  private static final String ENVIRONMENT = "environment=";
  private static final String CLOUD_CLUSTER = "cloud-cluster=";

  public final String orgId;
  public final String accountId;
  public final String cloudClusterId;
  public final String clusterType;
  public final String logicalClusterId;

  public CloudScope(Scope scope) {
    String org = null;
    String account = null;
    String cloudCluster = null;
    // Path order does not matter here, and elements with other prefixes are ignored. If a prefix
    // repeats, the last element wins.
    for (String element : scope.path()) {
      if (element.startsWith(ORGANIZATION)) {
        org = element.substring(ORGANIZATION.length());
      } else if (element.startsWith(ENVIRONMENT)) {
        account = element.substring(ENVIRONMENT.length());
      } else if (element.startsWith(CLOUD_CLUSTER)) {
        cloudCluster = element.substring(CLOUD_CLUSTER.length());
      }
    }
    // With more than one cluster entry, which entry is taken depends on the map's iteration order.
    Map.Entry<String, String> cluster =
        scope.clusters().isEmpty() ? null : scope.clusters().entrySet().iterator().next();
    this.orgId = org;
    this.accountId = account;
    this.cloudClusterId = cloudCluster;
    this.clusterType = cluster == null ? null : cluster.getKey();
    this.logicalClusterId = cluster == null ? null : cluster.getValue();
  }

  public static Scope getScope(String orgId) {
    return getScope(orgId, null, null, null, null);
  }

  public static Scope getScope(String orgId, String accountId, String cloudClusterId,
      String clusterType, String logicalClusterId) {
    List<String> path = new ArrayList<>();
    if (orgId != null) {
      path.add(ORGANIZATION + orgId);
    }
    if (accountId != null) {
      path.add(ENVIRONMENT + accountId);
    }
    if (cloudClusterId != null) {
      path.add(CLOUD_CLUSTER + cloudClusterId);
    }
    // A cluster entry is added only when both type and id are given. For example, getScope("o1",
    // "e1", null, "kafka-cluster", "c1") gives the path [organization=o1, environment=e1] and the
    // clusters {kafka-cluster=c1}.
    return new Scope(path, clusterType == null || logicalClusterId == null
        ? Map.of() : Map.of(clusterType, logicalClusterId));
  }
}
