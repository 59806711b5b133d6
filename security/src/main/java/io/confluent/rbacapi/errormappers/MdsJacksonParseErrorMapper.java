/*
 * Maps a malformed-JSON JsonParseException to a 400 JSON error with Jackson's message.
 */
package io.confluent.rbacapi.errormappers;

import com.fasterxml.jackson.core.JsonParseException;

import javax.ws.rs.core.Response.Status;

public class MdsJacksonParseErrorMapper extends MdsExceptionMapper<JsonParseException> {

  public MdsJacksonParseErrorMapper() {
    super(Status.BAD_REQUEST);
  }
}
