/*
 * Maps ValidationException to 400. Its ConstraintViolationException subclass is handled by the
 * more specific mapper.
 */
package io.confluent.rbacapi.errormappers;

import javax.validation.ValidationException;

import javax.ws.rs.core.Response.Status;

public class MdsValidationExceptionMapper extends MdsExceptionMapper<ValidationException> {

  public MdsValidationExceptionMapper() {
    super(Status.BAD_REQUEST);
  }
}
