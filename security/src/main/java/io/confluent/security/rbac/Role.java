package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Role {

  private final String name;
  private final boolean bindWithResource;
  private final Map<String, Map<String, List<String>>> accessPolicy;

  /** The access policy maps scope types to resource types to the operations allowed on them. */
  @JsonCreator
  public Role(@JsonProperty("name") String name,
      @JsonProperty("bindWithResource") boolean bindWithResource,
      @JsonProperty("accessPolicy") Map<String, Map<String, List<String>>> accessPolicy) {
    this.name = Objects.requireNonNull(name);
    this.bindWithResource = bindWithResource;
    this.accessPolicy = accessPolicy == null ? Map.of() : accessPolicy;
  }

  @JsonProperty
  public String name() {
    return name;
  }

  /** Whether the role is bound to resources within a scope, rather than to the whole scope. */
  @JsonProperty
  public boolean bindWithResource() {
    return bindWithResource;
  }

  @JsonProperty
  public Map<String, Map<String, List<String>>> accessPolicy() {
    return accessPolicy;
  }
}
