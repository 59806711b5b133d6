/*
 * Unchecked exception that carries only a message; its mapper returns 404.
 */
package io.confluent.rbacapi.exceptions;

public class DeletedNonexistentResourceException extends RuntimeException {

  public DeletedNonexistentResourceException(String message) {
    super(message);
  }
}
