/*
 * Ensures the topics an exporter produces to exist before use.
 */
package io.confluent.shaded.io.confluent.telemetry.events.exporter.kafka.async;

public interface TopicSupplier<T> {

  void ensureTopics();
}
