package io.confluent.rbacapi.utils;

/** The kinds of clusters that the cluster registry holds, by their scope's cluster type. */
public enum ClusterType {
  KAFKA_CLUSTER("kafka-cluster");

  private final String scopeType;

  ClusterType(String scopeType) {
    this.scopeType = scopeType;
  }

  public String scopeType() {
    return scopeType;
  }
}
