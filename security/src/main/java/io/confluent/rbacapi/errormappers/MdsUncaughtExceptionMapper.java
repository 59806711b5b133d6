/*
 * Catch-all mapper that logs unexpected failures and returns their message without a trace.
 */
package io.confluent.rbacapi.errormappers;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Anything else: 500, but a WebApplicationException keeps its own status. */
public class MdsUncaughtExceptionMapper extends MdsExceptionMapper<Throwable> {

  private static final Logger log = LoggerFactory.getLogger(MdsUncaughtExceptionMapper.class);

  public MdsUncaughtExceptionMapper() {
    super(Status.INTERNAL_SERVER_ERROR);
  }

  @Override
  public Response toResponse(Throwable e) {
    if (e instanceof WebApplicationException) {
      // Keeps a JAX-RS exception's own status without logging it, so a NotFoundException stays
      // 404.
      return response(((WebApplicationException) e).getResponse().getStatus(), e.getMessage());
    }
    // Only non-WebApplicationException failures reach the error log, with their stack trace. The
    // client sees only the message.
    log.error("Request failed", e);
    return super.toResponse(e);
  }
}
