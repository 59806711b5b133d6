package io.confluent.auditlogapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.TreeMap;

import javax.validation.constraints.NotNull;

/** The audit log configuration: the topics audit events go to, each with its retention in ms. */
public class AuditLogConfigSpec {

  private final Map<String, Long> destinationTopics;

  @JsonCreator
  public AuditLogConfigSpec(@JsonProperty("destination_topics") Map<String, Long> destinationTopics) {
    this.destinationTopics = destinationTopics == null ? Map.of() : new TreeMap<>(destinationTopics);
  }

  @JsonProperty("destination_topics")
  public Map<String, @NotNull Long> getDestinationTopics() {
    return destinationTopics;
  }

  @Override
  public String toString() {
    return "AuditLogConfigSpec(destinationTopics=" + destinationTopics + ")";
  }
}
