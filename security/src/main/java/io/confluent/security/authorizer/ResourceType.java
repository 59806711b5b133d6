/*
 * Wraps a resource type name: equal names give equal types, a null name included, and the text
 * form is the bare name.
 */
package io.confluent.security.authorizer;

import java.util.Objects;

public class ResourceType {

  private final String name;

  public ResourceType(String name) {
    this.name = name;
  }

  public String name() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ResourceType && Objects.equals(name, ((ResourceType) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }

  @Override
  public String toString() {
    return name;
  }
}
