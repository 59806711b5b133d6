/*
 * Stand-in for the REST application framework that the broker ships and the metadata service app
 * extends: a Jetty server with a Jersey application under a context path.
 */
package io.confluent.rest;

import io.confluent.rest.auth.AuthUtil;

import java.net.URI;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.ws.rs.core.Configurable;

import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public abstract class Application<T extends RestConfig> {

  protected final T config;
  private final String path;
  private final URI listener;
  private final SslContextFactory.Server sslContextFactory;
  private Server server;

  public Application(T config, String path) {
    this.config = config;
    this.path = path;
    // Only the first listener is served; rest-utils opens a connector for each listener in the
    // list.
    this.listener = URI.create(config.getList(RestConfig.LISTENERS_CONFIG).get(0));
    if ("https".equals(listener.getScheme())) {
      sslContextFactory = new SslContextFactory.Server();
      sslContextFactory.setKeyStorePath(config.getString(RestConfig.SSL_KEYSTORE_LOCATION_CONFIG));
      sslContextFactory.setKeyStorePassword(
          config.getPassword(RestConfig.SSL_KEYSTORE_PASSWORD_CONFIG).value());
      sslContextFactory.setKeyManagerPassword(
          config.getPassword(RestConfig.SSL_KEY_PASSWORD_CONFIG).value());
      String trustStore = config.getString(RestConfig.SSL_TRUSTSTORE_LOCATION_CONFIG);
      if (!trustStore.isEmpty()) {
        sslContextFactory.setTrustStorePath(trustStore);
        sslContextFactory.setTrustStorePassword(
            config.getPassword(RestConfig.SSL_TRUSTSTORE_PASSWORD_CONFIG).value());
      }
    } else {
      sslContextFactory = null;
    }
  }

  public abstract void setupResources(Configurable<?> config, T appConfig);

  protected void configurePreResourceHandling(ServletContextHandler context) {
  }

  /**
   * Empty in this stub, so no JSON provider is registered; rest-utils registers its Jackson
   * provider here.
   */
  protected void registerJsonProvider(
      Configurable<?> config, T restConfig, boolean registerExceptionMapper) {
  }

  /**
   * Empty here, where rest-utils registers its default exception mappers.
   */
  protected void registerExceptionMappers(Configurable<?> config, T restConfig) {
  }

  protected void configureSecurityHandler(ServletContextHandler context) {
  }

  protected ConstraintSecurityHandler createSecurityHandler() {
    return new ConstraintSecurityHandler();
  }

  public void onShutdown() {
  }

  public SslContextFactory getSslContextFactory() {
    return sslContextFactory;
  }

  public Server createServer() {
    ResourceConfig resourceConfig = new ResourceConfig();
    registerJsonProvider(resourceConfig, config, true);
    registerExceptionMappers(resourceConfig, config);
    setupResources(resourceConfig, config);

    server = new Server();
    ServerConnector connector = sslContextFactory == null
        ? new ServerConnector(server) : new ServerConnector(server, sslContextFactory);
    connector.setHost(listener.getHost());
    connector.setPort(listener.getPort());
    server.addConnector(connector);

    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath(path);
    if (AuthUtil.isCorsEnabled(config)) {
      FilterHolder cors = new FilterHolder(new CrossOriginFilter());
      // Sets only the allowed origins; rest-utils also passes its allowed methods and headers
      // settings to this filter.
      cors.setInitParameter(CrossOriginFilter.ALLOWED_ORIGINS_PARAM,
          config.getString(RestConfig.ACCESS_CONTROL_ALLOW_ORIGIN_CONFIG));
      context.addFilter(cors, "/*", EnumSet.of(DispatcherType.REQUEST));
    }
    configurePreResourceHandling(context);
    ServletHolder jersey = new ServletHolder(new ServletContainer(resourceConfig));
    jersey.setAsyncSupported(true);
    context.addServlet(jersey, "/*");
    configureSecurityHandler(context);
    server.setHandler(context);
    return server;
  }

  public void start() throws Exception {
    if (server == null) {
      createServer();
    }
    server.start();
  }

  public void join() throws InterruptedException {
    server.join();
  }

  public void stop() throws Exception {
    server.stop();
    onShutdown();
  }
}
