package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class Role {

  private final String name;
  private final boolean bindWithResource;

  @JsonCreator
  public Role(@JsonProperty("name") String name,
      @JsonProperty("bindWithResource") boolean bindWithResource) {
    this.name = Objects.requireNonNull(name);
    this.bindWithResource = bindWithResource;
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
}
