/*
 * Maps ClusterRegistryUpdateException to a 500 Internal Server Error JSON error that carries the
 * exception's message.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.exceptions.ClusterRegistryUpdateException;

import javax.ws.rs.core.Response.Status;

public class ClusterRegistryUpdateExceptionMapper extends MdsExceptionMapper<ClusterRegistryUpdateException> {

  public ClusterRegistryUpdateExceptionMapper() {
    super(Status.INTERNAL_SERVER_ERROR);
  }
}
