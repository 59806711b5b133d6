/*
 * Maps ClusterRegistryNoAccessException to a 403 Forbidden JSON error that carries the exception's
 * message.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.exceptions.ClusterRegistryNoAccessException;

import javax.ws.rs.core.Response.Status;

public class ClusterRegistryNoAccessExceptionMapper extends MdsExceptionMapper<ClusterRegistryNoAccessException> {

  public ClusterRegistryNoAccessExceptionMapper() {
    super(Status.FORBIDDEN);
  }
}
