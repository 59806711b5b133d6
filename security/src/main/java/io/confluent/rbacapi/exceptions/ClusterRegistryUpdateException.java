/*
 * Unchecked exception that carries only a message; its mapper returns 500.
 */
package io.confluent.rbacapi.exceptions;

public class ClusterRegistryUpdateException extends RuntimeException {

  public ClusterRegistryUpdateException(String message) {
    super(message);
  }
}
