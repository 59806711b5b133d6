/*
 * Logs server requests and responses through Jersey's ServerLoggingFilter, with the Authorization
 * header redacted; each of the three hooks hands its call to the one delegate, so request,
 * response and entity logging share its settings.
 */
package org.glassfish.jersey.logging;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.WriterInterceptor;
import javax.ws.rs.ext.WriterInterceptorContext;

public class MDSLoggingFilter
    implements ContainerRequestFilter, ContainerResponseFilter, WriterInterceptor {

  private final ServerLoggingFilter delegate;

  public MDSLoggingFilter(Logger logger, Level level, LoggingFeature.Verbosity verbosity,
      int maxEntitySize) {
    // maxEntitySize caps how many entity bytes are logged, and a newline separates the lines of
    // each entry.
    this.delegate = new ServerLoggingFilter(LoggingFeature.builder().withLogger(logger)
        .level(level).verbosity(verbosity).maxEntitySize(maxEntitySize).separator("\n")
        .redactHeaders(List.of("Authorization")));
  }

  @Override
  public void filter(ContainerRequestContext request) throws IOException {
    delegate.filter(request);
  }

  @Override
  public void filter(ContainerRequestContext request, ContainerResponseContext response)
      throws IOException {
    delegate.filter(request, response);
  }

  @Override
  public void aroundWriteTo(WriterInterceptorContext context) throws IOException {
    // Logs the response entity while it is being written out.
    delegate.aroundWriteTo(context);
  }
}
