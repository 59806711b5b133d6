/*
 * Shared JSON shape of API resources: a kind and an optional metadata block. Nested value types
 * cover the metadata (a self link and an optional resource name) and relationships (a related
 * link). The generic Builder lets subclass builders chain the shared setters while keeping their
 * own type. Metadata and Relationship have @JsonCreator factories, so Jackson can read them back.
 */
package io.confluent.kafkarest.entities.v3;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

public abstract class Resource {

  Resource() {}

  @JsonProperty("kind")
  public abstract String getKind();

  @JsonProperty("metadata")
  @Nullable
  public abstract Metadata getMetadata();

  /**
   * B is the concrete builder type, so setKind returns it and subclass setters stay chainable, as
   * in setKind(...).setClusterId(...).
   */
  public abstract static class Builder<B extends Builder<B>> {

    Builder() {}

    public abstract B setKind(String kind);

    public abstract B setMetadata(Metadata metadata);
  }

  @AutoValue
  public abstract static class Metadata {

    Metadata() {}

    @JsonProperty("self")
    public abstract String getSelf();

    @JsonProperty("resource_name")
    @Nullable
    public abstract String getResourceName();

    public static Builder builder() {
      return new AutoValue_Resource_Metadata.Builder();
    }

    /**
     * If self is missing from the JSON, setSelf receives null and AutoValue's builder throws.
     * resource_name may be absent.
     */
    @JsonCreator
    static Metadata fromJson(
        @JsonProperty("self") String self, @JsonProperty("resource_name") String resourceName) {
      return builder().setSelf(self).setResourceName(resourceName).build();
    }

    @AutoValue.Builder
    public abstract static class Builder {

      Builder() {}

      public abstract Builder setSelf(String self);

      public abstract Builder setResourceName(String resourceName);

      public abstract Metadata build();
    }
  }

  @AutoValue
  public abstract static class Relationship {

    Relationship() {}

    @JsonProperty("related")
    public abstract String getRelated();

    @JsonCreator
    public static Relationship create(@JsonProperty("related") String related) {
      return new AutoValue_Resource_Relationship(related);
    }
  }
}
