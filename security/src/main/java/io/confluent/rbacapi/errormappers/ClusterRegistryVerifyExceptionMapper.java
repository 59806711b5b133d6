/*
 * Maps ClusterRegistryVerifyException to a 400 Bad Request JSON error that carries the exception's
 * message.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.exceptions.ClusterRegistryVerifyException;

import javax.ws.rs.core.Response.Status;

public class ClusterRegistryVerifyExceptionMapper extends MdsExceptionMapper<ClusterRegistryVerifyException> {

  public ClusterRegistryVerifyExceptionMapper() {
    super(Status.BAD_REQUEST);
  }
}
