/*
 * AutoValue value holding only a cluster id, built through create.
 */
package io.confluent.kafkarest.entities;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class Cluster {

  Cluster() {}

  public abstract String getClusterId();

  public static Cluster create(String clusterId) {
    return new AutoValue_Cluster(clusterId);
  }
}
