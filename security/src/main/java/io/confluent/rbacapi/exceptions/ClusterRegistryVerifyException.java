/*
 * Unchecked exception that carries only a message; its mapper returns 400.
 */
package io.confluent.rbacapi.exceptions;

public class ClusterRegistryVerifyException extends RuntimeException {

  public ClusterRegistryVerifyException(String message) {
    super(message);
  }
}
