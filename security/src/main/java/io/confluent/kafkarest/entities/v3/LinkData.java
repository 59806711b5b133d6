/*
 * Holds a cluster link as an immutable REST value that Jackson writes through the annotated
 * getters and reads back through fromJson. Values start from builder(), which presets the kind.
 * fromLink maps a domain Link and uses the link mode to pick which id field receives the remote
 * cluster id. fromLinkData copies an existing value into a fresh builder so fields can be changed.
 */
package io.confluent.kafkarest.entities.v3;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;

import io.confluent.kafkarest.entities.Link;

import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.kafka.clients.admin.ClusterLinkDescription;

/**
 * REST representation of a cluster link. Only one of source_cluster_id and destination_cluster_id
 * is set when built from a Link.
 */
@AutoValue
public abstract class LinkData extends Resource {

  /**
   * Package-private, so only classes in this package, where AutoValue generates the
   * implementation, can subclass it.
   */
  LinkData() {}

  @JsonProperty("source_cluster_id")
  @Nullable
  public abstract String getSourceClusterId();

  @JsonProperty("destination_cluster_id")
  @Nullable
  public abstract String getDestinationClusterId();

  @JsonProperty("link_name")
  public abstract String getLinkName();

  @JsonProperty("link_id")
  public abstract UUID getLinkId();

  @JsonProperty("cluster_link_id")
  public abstract String getClusterLinkId();

  @JsonProperty("topic_names")
  public abstract ImmutableList<String> getTopics();

  public static LinkData.Builder builder() {
    // Kind is preset here, so every builder path starts with "KafkaLinkData". fromJson overrides
    // it with whatever kind the JSON carries.
    return new AutoValue_LinkData.Builder().setKind("KafkaLinkData");
  }

  public static LinkData.Builder fromLinkData(LinkData linkData) {
    // Kind and metadata are not copied. The returned builder carries the preset kind and no
    // metadata.
    return builder()
        .setLinkName(linkData.getLinkName())
        .setSourceClusterId(linkData.getSourceClusterId())
        .setDestinationClusterId(linkData.getDestinationClusterId())
        .setLinkId(linkData.getLinkId())
        .setClusterLinkId(linkData.getClusterLinkId())
        .setTopics(linkData.getTopics());
  }

  /**
   * In DESTINATION mode the remote cluster is the source. In SOURCE mode it is the destination.
   * For any other mode both ids stay null.
   */
  public static LinkData.Builder fromLink(Link link) {
    // Example: in DESTINATION mode with remote id "abc", source_cluster_id becomes "abc" and
    // destination_cluster_id stays null. SOURCE mode gives the reverse.
    String sourceClusterId =
        link.getLinkMode() == ClusterLinkDescription.LinkMode.DESTINATION
            ? link.getRemoteClusterId()
            : null;
    String destinationClusterId =
        link.getLinkMode() == ClusterLinkDescription.LinkMode.SOURCE
            ? link.getRemoteClusterId()
            : null;

    return builder()
        .setLinkName(link.getLinkName())
        .setSourceClusterId(sourceClusterId)
        .setDestinationClusterId(destinationClusterId)
        .setLinkId(link.getLinkId())
        .setClusterLinkId(link.getClusterLinkId().toString())
        .setTopics(link.getTopics());
  }

  @JsonCreator
  static LinkData fromJson(
      @JsonProperty("kind") String kind,
      @JsonProperty("metadata") Metadata metadata,
      @JsonProperty("source_cluster_id") String sourceClusterId,
      @JsonProperty("destination_cluster_id") String destinationClusterId,
      @JsonProperty("link_name") String linkName,
      @JsonProperty("link_id") UUID linkId,
      @JsonProperty("cluster_link_id") String clusterLinkId,
      @JsonProperty("topic_names") ImmutableList<String> topics) {
    // Any kind from the JSON replaces the preset one. A missing non-nullable field such as
    // link_name arrives as null, and the generated setter rejects it, so deserialization fails.
    return builder()
        .setKind(kind)
        .setMetadata(metadata)
        .setLinkName(linkName)
        .setSourceClusterId(sourceClusterId)
        .setDestinationClusterId(destinationClusterId)
        .setLinkId(linkId)
        .setClusterLinkId(clusterLinkId)
        .setTopics(topics)
        .build();
  }

  /** Builder for {@link LinkData}. */
  @AutoValue.Builder
  public abstract static class Builder extends Resource.Builder<Builder> {

    Builder() {}

    public abstract Builder setSourceClusterId(String sourceClusterId);

    public abstract Builder setDestinationClusterId(String destinationClusterId);

    public abstract Builder setLinkName(String linkName);

    public abstract Builder setLinkId(UUID linkId);

    public abstract Builder setClusterLinkId(String clusterLinkId);

    public abstract Builder setTopics(ImmutableList<String> topics);

    /**
     * Throws if any non-nullable property was never set.
     */
    public abstract LinkData build();
  }
}
