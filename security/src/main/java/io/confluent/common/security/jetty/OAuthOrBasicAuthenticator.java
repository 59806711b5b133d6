/*
 * Jetty authenticator that routes each request by its Authorization header. Listed no-auth URIs
 * get deferred authentication. A header starting with "Bearer " (in any letter case) has the rest
 * checked as a token through the configured login service, with a 401 on failure. Anything else,
 * including no header at all, goes to the wrapped basic authenticator. setConfiguration passes the
 * same configuration to both authenticators, so the basic one uses the same login service.
 */
package io.confluent.common.security.jetty;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.security.authentication.DeferredAuthentication;
import org.eclipse.jetty.security.authentication.LoginAuthenticator;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.UserIdentity;

/** Takes "Authorization: Bearer" tokens, and hands basic credentials to the basic authenticator. */
public class OAuthOrBasicAuthenticator extends LoginAuthenticator {

  private static final String BEARER = "Bearer ";

  private final BasicAuthenticator basicAuthenticator;
  /**
   * Matched against the exact request URI, which excludes the query string, so a trailing slash
   * counts as a different entry.
   */
  private final List<String> noAuthEndpoints;

  public OAuthOrBasicAuthenticator(BasicAuthenticator basicAuthenticator,
      List<String> noAuthEndpoints) {
    this.basicAuthenticator = basicAuthenticator;
    this.noAuthEndpoints = noAuthEndpoints;
  }

  @Override
  public void setConfiguration(AuthConfiguration configuration) {
    super.setConfiguration(configuration);
    basicAuthenticator.setConfiguration(configuration);
  }

  @Override
  public String getAuthMethod() {
    return "BEARER";
  }

  @Override
  public Authentication validateRequest(ServletRequest req, ServletResponse res, boolean mandatory)
      throws ServerAuthException {
    HttpServletRequest request = (HttpServletRequest) req;
    if (noAuthEndpoints.contains(request.getRequestURI())) {
      // Defers authentication instead of challenging, so these endpoints respond without
      // credentials.
      return new DeferredAuthentication(this);
    }
    String header = request.getHeader("Authorization");
    // The case-insensitive regionMatches accepts "bearer x" and "BEARER x". A bare "Bearer"
    // without the space goes to basic authentication.
    if (header == null || !header.regionMatches(true, 0, BEARER, 0, BEARER.length())) {
      return basicAuthenticator.validateRequest(req, res, mandatory);
    }
    // For example, "Bearer  abc " gives the token "abc" after trimming. The null user name marks
    // this as a token-only login.
    UserIdentity user = login(null, header.substring(BEARER.length()).trim(), req);
    if (user != null) {
      return new UserAuthentication(getAuthMethod(), user);
    }
    try {
      ((HttpServletResponse) res).sendError(HttpServletResponse.SC_UNAUTHORIZED);
    } catch (IOException e) {
      throw new ServerAuthException(e);
    }
    // SEND_FAILURE tells Jetty that the 401 response has already been written.
    return Authentication.SEND_FAILURE;
  }

  @Override
  public boolean secureResponse(ServletRequest req, ServletResponse res, boolean mandatory,
      Authentication.User validatedUser) {
    return true;
  }
}
