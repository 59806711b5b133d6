/*
 * Enumerates broker task kinds, each with its hyphenated wire name; remove-broker is the only one.
 */
package io.confluent.kafkarest.entities;

public enum BrokerTaskType {
  REMOVE_BROKER("remove-broker");

  private final String brokerTaskType;

  BrokerTaskType(String brokerTaskType) {
    this.brokerTaskType = brokerTaskType;
  }

  public String getBrokerTaskType() {
    return brokerTaskType;
  }
}
