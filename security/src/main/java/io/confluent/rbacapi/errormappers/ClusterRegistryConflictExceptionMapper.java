/*
 * Maps ClusterRegistryConflictException to a 409 Conflict JSON error that carries the exception's
 * message.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.exceptions.ClusterRegistryConflictException;

import javax.ws.rs.core.Response.Status;

public class ClusterRegistryConflictExceptionMapper extends MdsExceptionMapper<ClusterRegistryConflictException> {

  public ClusterRegistryConflictExceptionMapper() {
    super(Status.CONFLICT);
  }
}
