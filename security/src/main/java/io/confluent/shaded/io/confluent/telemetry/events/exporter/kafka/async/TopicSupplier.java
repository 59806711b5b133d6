package io.confluent.shaded.io.confluent.telemetry.events.exporter.kafka.async;

/** Makes sure that the topics the events of type T go to exist. */
public interface TopicSupplier<T> {

  void ensureTopics();
}
