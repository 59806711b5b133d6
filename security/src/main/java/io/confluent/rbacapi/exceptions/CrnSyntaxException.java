/*
 * Unchecked exception that carries only a message; its mapper returns 400.
 */
package io.confluent.rbacapi.exceptions;

public class CrnSyntaxException extends RuntimeException {

  public CrnSyntaxException(String message) {
    super(message);
  }
}
