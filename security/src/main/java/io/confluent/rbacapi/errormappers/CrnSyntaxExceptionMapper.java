/*
 * Maps CrnSyntaxException to a 400 Bad Request JSON error that carries its message.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.exceptions.CrnSyntaxException;

import javax.ws.rs.core.Response.Status;

public class CrnSyntaxExceptionMapper extends MdsExceptionMapper<CrnSyntaxException> {

  public CrnSyntaxExceptionMapper() {
    super(Status.BAD_REQUEST);
  }
}
