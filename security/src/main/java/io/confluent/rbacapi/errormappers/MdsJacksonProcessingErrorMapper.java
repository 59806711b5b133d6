/*
 * Maps any Jackson JsonProcessingException that no more specific mapper takes to a 400 JSON error.
 */
package io.confluent.rbacapi.errormappers;

import com.fasterxml.jackson.core.JsonProcessingException;

import javax.ws.rs.core.Response.Status;

public class MdsJacksonProcessingErrorMapper extends MdsExceptionMapper<JsonProcessingException> {

  public MdsJacksonProcessingErrorMapper() {
    super(Status.BAD_REQUEST);
  }
}
