/*
 * Jetty Basic authenticator. It defers authentication for the URIs in MDS_NO_AUTH_ENDPOINTS and
 * applies normal Basic authentication to every other request.
 */
package io.confluent.rbacapi.app;

import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.security.authentication.DeferredAuthentication;
import org.eclipse.jetty.server.Authentication;

/** Basic authentication, but for the endpoints a client calls before it knows how to log in. */
public class MdsBasicAuthenticator extends BasicAuthenticator {

  public static final List<String> MDS_NO_AUTH_ENDPOINTS = List.of("/security/1.0/features");

  @Override
  public Authentication validateRequest(ServletRequest req, ServletResponse res, boolean mandatory)
      throws ServerAuthException {
    // This is an exact match on the request URI without its query string, so a trailing slash or
    // any other path variant goes through Basic authentication.
    if (MDS_NO_AUTH_ENDPOINTS.contains(((HttpServletRequest) req).getRequestURI())) {
      // Lets the request proceed without credentials, with authentication deferred until something
      // asks for the user.
      return new DeferredAuthentication(this);
    }
    return super.validateRequest(req, res, mandatory);
  }
}
