/*
 * AutoValue value describing a cluster link: its name, the remote cluster id (which may be null),
 * the Kafka Uuid of the link, its mode and its topic list.
 */
package io.confluent.kafkarest.entities;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;

import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.kafka.clients.admin.ClusterLinkDescription.LinkMode;
import org.apache.kafka.common.Uuid;

@AutoValue
public abstract class Link {

  Link() {}

  public abstract String getLinkName();

  @Nullable
  public abstract String getRemoteClusterId();

  public abstract Uuid getClusterLinkId();

  public abstract LinkMode getLinkMode();

  public abstract ImmutableList<String> getTopics();

  /**
   * Converts the Kafka Uuid to a java.util.UUID by copying both 64-bit halves, so the same 128
   * bits are kept.
   */
  public UUID getLinkId() {
    return new UUID(
        getClusterLinkId().getMostSignificantBits(), getClusterLinkId().getLeastSignificantBits());
  }

  public static Link create(String linkName, String remoteClusterId, Uuid clusterLinkId,
      LinkMode linkMode, ImmutableList<String> topics) {
    return new AutoValue_Link(linkName, remoteClusterId, clusterLinkId, linkMode, topics);
  }
}
