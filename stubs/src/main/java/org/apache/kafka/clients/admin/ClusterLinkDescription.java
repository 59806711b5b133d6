/* Stand-in, part of the admin client extension in ConfluentAdmin. */
package org.apache.kafka.clients.admin;

import java.util.Collection;
import java.util.Optional;

import org.apache.kafka.common.Uuid;

public class ClusterLinkDescription {

  public enum LinkMode { SOURCE, DESTINATION, BIDIRECTIONAL }

  private final String linkName;
  private final Uuid clusterLinkId;
  private final String remoteClusterId;
  private final LinkMode linkMode;
  private final Optional<Collection<String>> topics;

  public ClusterLinkDescription(String linkName, Uuid clusterLinkId, String remoteClusterId,
      LinkMode linkMode, Optional<Collection<String>> topics) {
    this.linkName = linkName;
    this.clusterLinkId = clusterLinkId;
    this.remoteClusterId = remoteClusterId;
    this.linkMode = linkMode;
    this.topics = topics;
  }

  public String linkName() {
    return linkName;
  }

  public Uuid clusterLinkId() {
    return clusterLinkId;
  }

  public String remoteClusterId() {
    return remoteClusterId;
  }

  public LinkMode linkMode() {
    return linkMode;
  }

  public Optional<Collection<String>> topics() {
    return topics;
  }
}
