/*
 * Relays each request it receives to the leader node, building the target from the leader's base
 * URL, the request's context path, the raw path past this servlet's own path, and the query
 * string. MdsWritesFilter sends writes that reach a non-leader node to /leader, and this servlet
 * passes them on. A TLS context factory set before the HTTP client is created makes that client
 * speak TLS.
 */
package io.confluent.rbacapi.rest;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/** Proxies a request under /leader to the same path on the leader. */
public class MdsWriterProxyServlet extends ProxyServlet {

  private final LeaderAwareApplication application;
  private SslContextFactory sslContextFactory;

  public MdsWriterProxyServlet(LeaderAwareApplication application) {
    this.application = application;
  }

  public void setSslContextFactory(SslContextFactory sslContextFactory) {
    this.sslContextFactory = sslContextFactory;
  }

  @Override
  protected HttpClient newHttpClient() {
    // ProxyServlet creates its client when the servlet is initialized, so setSslContextFactory has
    // to be called before then for leader connections to use TLS.
    return sslContextFactory == null ? new HttpClient() : new HttpClient(sslContextFactory);
  }

  @Override
  protected String rewriteTarget(HttpServletRequest request) {
    String leader = application.getLeader(request.getScheme()).toString().replaceAll("/+$", "");
    String query = request.getQueryString() == null ? "" : "?" + request.getQueryString();
    // The path as the client sent it: getPathInfo() is decoded.
    String context = request.getContextPath();
    // Cuts the context and servlet path off the raw URI; e.g. context /security, servlet /leader,
    // URI /security/leader/v1/roles gives /v1/roles, so the target is the leader URL followed by
    // /security/v1/roles and the query.
    String path = request.getRequestURI().substring(context.length() + request.getServletPath().length());
    return leader + context + path + query;
  }
}
