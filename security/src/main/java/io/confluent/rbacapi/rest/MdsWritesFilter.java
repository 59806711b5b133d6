/*
 * Servlet filter that, on a node that is not the leader, forwards POST, PUT and DELETE requests
 * inside the server to the same path under /leader, where the proxy servlet relays them. Any other
 * method, any write already under /leader/, and every request on the leader itself go down the
 * chain unchanged.
 */
package io.confluent.rbacapi.rest;

import java.io.IOException;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/** On a node that is not the leader, sends writes through the leader proxy at /leader. */
public class MdsWritesFilter implements Filter {

  /**
   * Methods are matched exactly, so PATCH, GET and lower-case method names pass through without
   * forwarding.
   */
  private static final Set<String> WRITES = Set.of("POST", "PUT", "DELETE");

  private final LeaderAwareApplication application;

  public MdsWritesFilter(LeaderAwareApplication application) {
    this.application = application;
  }

  @Override
  public void init(FilterConfig filterConfig) {
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
      throws IOException, ServletException {
    HttpServletRequest request = (HttpServletRequest) req;
    // The path relative to the context, still encoded as sent; e.g. /security/v1/roles with
    // context /security gives /v1/roles.
    String path = request.getRequestURI().substring(request.getContextPath().length());
    // The /leader/ test keeps a write that is already on the proxy path from being prefixed again.
    // The leader check comes last, so it runs only for writes that are not yet proxied.
    if (WRITES.contains(request.getMethod()) && !path.startsWith("/leader/")
        && !application.isLeader()) {
      String query = request.getQueryString() == null ? "" : "?" + request.getQueryString();
      // The forward target is built from the path alone, so the query string has to be appended
      // here to reach the proxy.
      request.getRequestDispatcher("/leader" + path + query).forward(req, res);
    } else {
      chain.doFilter(req, res);
    }
  }

  @Override
  public void destroy() {
  }
}
