/*
 * Maps DeletedNonexistentResourceException to a 404 Not Found JSON error that carries its message.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.exceptions.DeletedNonexistentResourceException;

import javax.ws.rs.core.Response.Status;

public class DeletedNonexistentResourceExceptionMapper extends MdsExceptionMapper<DeletedNonexistentResourceException> {

  public DeletedNonexistentResourceExceptionMapper() {
    super(Status.NOT_FOUND);
  }
}
