/*
 * Unchecked exception that carries only a message; its mapper returns 404.
 */
package io.confluent.rbacapi.exceptions;

public class ClusterRegistryNotFoundException extends RuntimeException {

  public ClusterRegistryNotFoundException(String message) {
    super(message);
  }
}
