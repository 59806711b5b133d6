/*
 * Joins a base URL and path components with slashes.
 */
package io.confluent.kafkarest.response;

import java.util.Objects;

public final class UrlFactory {

  private final String baseUrl;

  public UrlFactory(String baseUrl) {
    this.baseUrl = Objects.requireNonNull(baseUrl).replaceAll("/+$", "");
  }

  public String create(String... components) {
    return baseUrl + "/" + String.join("/", components);
  }
}
