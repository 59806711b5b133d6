/*
 * Stand-in for the broker's security metadata store, which the broker hands to the metadata
 * service app. It holds the shipped role policy and takes its leader facts from settings:
 * broker.stub.leader (this node leads, default true), broker.stub.leader.url (default this node's
 * listener) and the first listener as this node's URL.
 */
package io.confluent.stubs.broker;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.rbac.RbacRoles;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class StandInAuthStore implements AuthStore {

  private final boolean leader;
  private final String leaderUrl;
  private final String nodeUrl;
  private final RbacRoles rbacRoles;

  public StandInAuthStore(Map<String, String> settings) {
    this.nodeUrl = settings.getOrDefault("listeners", "http://127.0.0.1:8090").split(",")[0];
    this.leader = Boolean.parseBoolean(settings.getOrDefault("broker.stub.leader", "true"));
    this.leaderUrl = settings.getOrDefault("broker.stub.leader.url", nodeUrl);
    this.rbacRoles = RbacRoles.loadDefaultPolicy(
        settings.getOrDefault("api.flavor", "CP").startsWith("CC"));
  }

  @Override
  public AuthCache authCache() {
    return () -> rbacRoles;
  }

  @Override
  public boolean isMasterWriter() {
    return leader;
  }

  @Override
  public URL masterWriterUrl(String protocol) {
    return url(leaderUrl);
  }

  @Override
  public Collection<URL> activeNodeUrls(String protocol) {
    return List.copyOf(new LinkedHashSet<>(List.of(url(nodeUrl), url(leaderUrl))));
  }

  private static URL url(String url) {
    try {
      return new URL(url);
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(url, e);
    }
  }
}
