/*
 * JSON resource for a broker removal, with kind, metadata, cluster id, broker id, and
 * relationships to the broker task and the broker. fromBrokerRemoval fills in the kind
 * "KafkaBrokerRemoval" and the two ids. The caller must still set brokerTask and broker before
 * build, because AutoValue's build throws for unset non-nullable properties. Metadata may stay
 * unset.
 */
package io.confluent.kafkarest.entities.v3;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import io.confluent.kafkarest.entities.BrokerRemoval;

@AutoValue
public abstract class BrokerRemovalData extends Resource {

  BrokerRemovalData() {}

  @JsonProperty("cluster_id")
  public abstract String getClusterId();

  @JsonProperty("broker_id")
  public abstract int getBrokerId();

  @JsonProperty("broker_task")
  public abstract Relationship getBrokerTask();

  @JsonProperty("broker")
  public abstract Relationship getBroker();

  public static Builder fromBrokerRemoval(BrokerRemoval brokerRemoval) {
    return new AutoValue_BrokerRemovalData.Builder()
        .setKind("KafkaBrokerRemoval")
        .setClusterId(brokerRemoval.getClusterId())
        .setBrokerId(brokerRemoval.getBrokerId());
  }

  @AutoValue.Builder
  public abstract static class Builder extends Resource.Builder<Builder> {

    Builder() {}

    public abstract Builder setClusterId(String clusterId);

    public abstract Builder setBrokerId(int brokerId);

    public abstract Builder setBrokerTask(Relationship brokerTask);

    public abstract Builder setBroker(Relationship broker);

    public abstract BrokerRemovalData build();
  }
}
