package io.confluent.tokenapi.errormappers;

import io.confluent.rbacapi.errormappers.MdsExceptionMapper;
import io.confluent.tokenapi.exceptions.AuthenticationTokenException;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;

/** 401 for a caller that can't have a token; a failure to make one goes to the fallback. */
public class AuthenticationTokenExceptionMapper
    extends MdsExceptionMapper<AuthenticationTokenException> {

  private final ExceptionMapper<Throwable> fallback;

  public AuthenticationTokenExceptionMapper(ExceptionMapper<Throwable> fallback) {
    super(Status.UNAUTHORIZED);
    this.fallback = fallback;
  }

  @Override
  public Response toResponse(AuthenticationTokenException e) {
    return e.getCause() == null ? super.toResponse(e) : fallback.toResponse(e);
  }
}
