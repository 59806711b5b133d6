/*
 * Maps a JAX-RS BadRequestException to a 400 JSON error that carries its message.
 */
package io.confluent.rbacapi.errormappers;

import javax.ws.rs.BadRequestException;

import javax.ws.rs.core.Response.Status;

public class Mds400ExceptionMapper extends MdsExceptionMapper<BadRequestException> {

  public Mds400ExceptionMapper() {
    super(Status.BAD_REQUEST);
  }
}
