/*
 * Base of the status-per-type mappers: a subclass passes one Status to the constructor, and unless
 * it overrides toResponse, each exception of its type gets that code. The static response method
 * builds the JSON body that the other mappers also use.
 */
package io.confluent.rbacapi.errormappers;

import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;

/** Maps its exception to a JSON error with the status code and the message, never a trace. */
public class MdsExceptionMapper<E extends Throwable> implements ExceptionMapper<E> {

  private final Status status;

  protected MdsExceptionMapper(Status status) {
    this.status = status;
  }

  @Override
  public Response toResponse(E exception) {
    return response(status.getStatusCode(), exception.getMessage());
  }

  public static Response response(int statusCode, String message) {
    return Response.status(statusCode)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(new TreeMap<>(Map.of("status_code", statusCode, "message", String.valueOf(message))))
        .build();
  }
}
