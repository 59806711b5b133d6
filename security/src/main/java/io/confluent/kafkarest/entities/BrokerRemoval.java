/*
 * AutoValue value that names a broker removal by cluster id and broker id; create is its public
 * factory.
 */
package io.confluent.kafkarest.entities;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class BrokerRemoval {

  BrokerRemoval() {}

  public abstract String getClusterId();

  public abstract int getBrokerId();

  public static BrokerRemoval create(String clusterId, int brokerId) {
    return new AutoValue_BrokerRemoval(clusterId, brokerId);
  }
}
