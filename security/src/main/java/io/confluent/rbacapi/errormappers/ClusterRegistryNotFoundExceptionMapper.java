/*
 * Maps ClusterRegistryNotFoundException to a 404 Not Found JSON error that carries the exception's
 * message.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.exceptions.ClusterRegistryNotFoundException;

import javax.ws.rs.core.Response.Status;

public class ClusterRegistryNotFoundExceptionMapper extends MdsExceptionMapper<ClusterRegistryNotFoundException> {

  public ClusterRegistryNotFoundExceptionMapper() {
    super(Status.NOT_FOUND);
  }
}
