/*
 * Turns a bean-validation failure into a single JSON error built by MdsExceptionMapper.response.
 */
package io.confluent.rbacapi.errormappers;

import java.util.stream.Collectors;

import javax.validation.ConstraintViolationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/** 400 listing each violated constraint. */
public class ConstraintViolationExceptionMapper
    extends MdsExceptionMapper<ConstraintViolationException> {

  public ConstraintViolationExceptionMapper() {
    super(Status.BAD_REQUEST);
  }

  @Override
  public Response toResponse(ConstraintViolationException e) {
    // Each violation is written as its property path, a space and its message. Sorting fixes the
    // order whatever the set's iteration order, for example "a.x must not be null; b.y must not be
    // blank".
    return response(Status.BAD_REQUEST.getStatusCode(), e.getConstraintViolations().stream()
        .map(v -> v.getPropertyPath() + " " + v.getMessage())
        .sorted()
        .collect(Collectors.joining("; ")));
  }
}
