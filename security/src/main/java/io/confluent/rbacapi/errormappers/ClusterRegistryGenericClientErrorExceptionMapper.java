/*
 * Maps ClusterRegistryGenericClientErrorException to a 400 Bad Request JSON error that carries the
 * exception's message.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.exceptions.ClusterRegistryGenericClientErrorException;

import javax.ws.rs.core.Response.Status;

public class ClusterRegistryGenericClientErrorExceptionMapper extends MdsExceptionMapper<ClusterRegistryGenericClientErrorException> {

  public ClusterRegistryGenericClientErrorExceptionMapper() {
    super(Status.BAD_REQUEST);
  }
}
