/*
 * Username and password pair; both are required, and a null for either throws NullPointerException
 * at construction.
 */
package io.confluent.shaded.io.confluent.telemetry.client;

import java.util.Objects;

public class Credentials {

  private final String username;
  private final String password;

  public Credentials(String username, String password) {
    this.username = Objects.requireNonNull(username);
    this.password = Objects.requireNonNull(password);
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
}
