/*
 * Unchecked exception that carries only a message; its mapper returns 403.
 */
package io.confluent.rbacapi.exceptions;

public class ClusterRegistryNoAccessException extends RuntimeException {

  public ClusterRegistryNoAccessException(String message) {
    super(message);
  }
}
