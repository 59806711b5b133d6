package io.confluent.security.authorizer;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Where a binding applies: a path of parent scopes (such as "organization=o1") and the clusters
 * by type (such as "kafka-cluster" to its id). Either may be null for none.
 */
public class Scope {

  private final List<String> path;
  private final Map<String, String> clusters;

  public Scope(List<String> path, Map<String, String> clusters) {
    this.path = path == null ? List.of() : List.copyOf(path);
    this.clusters = clusters == null ? Map.of() : Map.copyOf(clusters);
  }

  public static Scope kafkaClusterScope(String kafkaClusterId) {
    return new Scope(List.of(), Map.of("kafka-cluster", kafkaClusterId));
  }

  public List<String> path() {
    return path;
  }

  public Map<String, String> clusters() {
    return clusters;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Scope && path.equals(((Scope) o).path)
        && clusters.equals(((Scope) o).clusters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(path, clusters);
  }

  @Override
  public String toString() {
    return "Scope(path=" + path + ", clusters=" + clusters + ")";
  }
}
