/*
 * Maps a Jackson JsonMappingException, raised when JSON cannot be bound to the target type, to a
 * 400 error.
 */
package io.confluent.rbacapi.errormappers;

import com.fasterxml.jackson.databind.JsonMappingException;

import javax.ws.rs.core.Response.Status;

public class MdsJacksonBindingErrorMapper extends MdsExceptionMapper<JsonMappingException> {

  public MdsJacksonBindingErrorMapper() {
    super(Status.BAD_REQUEST);
  }
}
