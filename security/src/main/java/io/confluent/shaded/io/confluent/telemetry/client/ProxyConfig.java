/*
 * Proxy address with optional credentials: the URI must not be null, while the credentials may be
 * null.
 */
package io.confluent.shaded.io.confluent.telemetry.client;

import java.net.URI;
import java.util.Objects;

public class ProxyConfig {

  private final URI proxyUrl;
  private final Credentials proxyCredentials;

  public ProxyConfig(URI proxyUrl, Credentials proxyCredentials) {
    this.proxyUrl = Objects.requireNonNull(proxyUrl);
    this.proxyCredentials = proxyCredentials;
  }

  public URI getProxyUrl() {
    return proxyUrl;
  }

  public Credentials getProxyCredentials() {
    return proxyCredentials;
  }
}
