/*
 * Stand-in for the broker-side admin client extension (cluster links and broker removal), which
 * ships with the broker and can't be had here.
 */
package org.apache.kafka.clients.admin;

import java.util.Map;

public class NewClusterLink {

  private final String linkName;
  private final String clusterId;
  private final Map<String, String> configs;

  public NewClusterLink(String linkName, String clusterId, Map<String, String> configs) {
    this.linkName = linkName;
    this.clusterId = clusterId;
    this.configs = configs;
  }

  public String linkName() {
    return linkName;
  }

  /** The remote cluster's id, or null. */
  public String clusterId() {
    return clusterId;
  }

  public Map<String, String> configs() {
    return configs;
  }
}
