/*
 * Wraps a broker removal resource for a response. @JsonValue makes Jackson write the wrapped data
 * directly, with no extra wrapper object.
 */
package io.confluent.kafkarest.entities.v3;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class GetBrokerRemovalResponse {

  GetBrokerRemovalResponse() {}

  @JsonValue
  public abstract BrokerRemovalData getValue();

  public static GetBrokerRemovalResponse create(BrokerRemovalData value) {
    return new AutoValue_GetBrokerRemovalResponse(value);
  }
}
