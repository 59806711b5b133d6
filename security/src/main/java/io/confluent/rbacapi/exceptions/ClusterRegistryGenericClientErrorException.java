/*
 * Unchecked exception that carries only a message; its mapper returns 400.
 */
package io.confluent.rbacapi.exceptions;

public class ClusterRegistryGenericClientErrorException extends RuntimeException {

  public ClusterRegistryGenericClientErrorException(String message) {
    super(message);
  }
}
