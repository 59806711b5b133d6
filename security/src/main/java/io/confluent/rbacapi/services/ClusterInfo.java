/*
 * Immutable JSON value for one registered cluster. Jackson builds it through the annotated
 * constructor and writes it back through the annotated getters.
 */
package io.confluent.rbacapi.services;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Scope;

import java.util.List;
import java.util.Objects;

/** A registered cluster: its name, its scope, and its hosts as host:port. */
public class ClusterInfo {

  private final String clusterName;
  private final Scope scope;
  private final List<String> hosts;

  @JsonCreator
  public ClusterInfo(@JsonProperty("clusterName") String clusterName,
      @JsonProperty("scope") Scope scope, @JsonProperty("hosts") List<String> hosts) {
    // The name and the scope are required, and a missing one makes construction throw, so Jackson
    // rejects that entry.
    this.clusterName = Objects.requireNonNull(clusterName, "clusterName");
    this.scope = Objects.requireNonNull(scope, "scope");
    // Missing hosts become an empty list. The unmodifiable copy rejects null entries, and later
    // changes to the caller's list do not show.
    this.hosts = hosts == null ? List.of() : List.copyOf(hosts);
  }

  @JsonProperty
  public String getClusterName() {
    return clusterName;
  }

  @JsonProperty
  public Scope getScope() {
    return scope;
  }

  @JsonProperty
  public List<String> getHosts() {
    return hosts;
  }
}
