/*
 * Jetty error handler whose error pages show neither stack traces nor the servlet name.
 */
package io.confluent.rbacapi.errorhandlers;

import org.eclipse.jetty.server.handler.ErrorHandler;

public class NoJettyDefaultStackTraceErrorHandler extends ErrorHandler {

  public NoJettyDefaultStackTraceErrorHandler() {
    setShowStacks(false);
    setShowServlet(false);
  }
}
