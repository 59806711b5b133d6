/*
 * Maps java.util.concurrent.TimeoutException, such as one from a timed Future.get, to a 500 JSON
 * error.
 */
package io.confluent.rbacapi.errormappers;

import java.util.concurrent.TimeoutException;

import javax.ws.rs.core.Response.Status;

public class TimeoutExceptionMapper extends MdsExceptionMapper<TimeoutException> {

  public TimeoutExceptionMapper() {
    super(Status.INTERNAL_SERVER_ERROR);
  }
}
