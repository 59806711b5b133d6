package io.confluent.rbacapi.errorhandlers;

import org.eclipse.jetty.server.handler.ErrorHandler;

/** Jetty's error pages without stack traces. */
public class NoJettyDefaultStackTraceErrorHandler extends ErrorHandler {

  public NoJettyDefaultStackTraceErrorHandler() {
    setShowStacks(false);
    setShowServlet(false);
  }
}
