/*
 * Unchecked exception that carries only a message; its mapper returns 409.
 */
package io.confluent.rbacapi.exceptions;

public class ClusterRegistryConflictException extends RuntimeException {

  public ClusterRegistryConflictException(String message) {
    super(message);
  }
}
