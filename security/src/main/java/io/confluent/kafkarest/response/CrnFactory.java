package io.confluent.kafkarest.response;

import java.util.Objects;

public final class CrnFactory {

  private final String authority;

  public CrnFactory(String authority) {
    this.authority = Objects.requireNonNull(authority);
  }

  public String create(String... components) {
    StringBuilder crn = new StringBuilder("crn://").append(authority);
    for (int i = 0; i + 1 < components.length; i += 2) {
      crn.append('/').append(components[i]).append('=').append(components[i + 1]);
    }
    return crn.toString();
  }
}
