/*
 * Parses and validates the exporter's settings with Kafka's config machinery, applying defaults,
 * and slices the raw settings by prefix into topic configs and producer properties.
 */
package io.confluent.shaded.io.confluent.telemetry.events.exporter.kafka;

import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * The exporter's settings: its topic (name, partitions, replicas, and topic configs under
 * "topic.config."), the buffer size, and the producer's settings under "producer.".
 */
public class KafkaExporterConfig extends AbstractConfig {

  public static final String TOPIC_NAME_CONFIG = "topic.name";
  public static final String TOPIC_PARTITIONS_CONFIG = "topic.partitions";
  public static final String TOPIC_REPLICAS_CONFIG = "topic.replicas";
  public static final String TOPIC_CONFIG_PREFIX = "topic.config.";
  public static final String PRODUCER_PREFIX = "producer.";
  public static final String EVENT_QUEUE_SIZE_CONFIG = "event.queue.size";

  /**
   * topic.name has no default, so construction throws a ConfigException when it is absent; the
   * others default to 1 partition, 1 replica and 500 buffered events.
   */
  private static final ConfigDef CONFIG = new ConfigDef()
      .define(TOPIC_NAME_CONFIG, Type.STRING, Importance.HIGH, "Topic the events go to.")
      .define(TOPIC_PARTITIONS_CONFIG, Type.INT, 1, Importance.LOW, "Partitions of the topic.")
      .define(TOPIC_REPLICAS_CONFIG, Type.INT, 1, Importance.LOW, "Replicas of the topic.")
      .define(EVENT_QUEUE_SIZE_CONFIG, Type.INT, 500, Importance.LOW,
          "Events buffered before new ones are dropped.");

  public KafkaExporterConfig(Map<String, ?> originals) {
    // Validation runs here, so the typed getters below don't fail later on a wrong-typed value.
    super(CONFIG, originals);
  }

  public String getTopicName() {
    return getString(TOPIC_NAME_CONFIG);
  }

  public int getTopicPartitions() {
    return getInt(TOPIC_PARTITIONS_CONFIG);
  }

  public int getTopicReplicas() {
    return getInt(TOPIC_REPLICAS_CONFIG);
  }

  public Map<String, String> getTopicConfig() {
    Map<String, String> configs = new java.util.HashMap<>();
    // The prefix is stripped and values become strings, e.g. "topic.config.retention.ms" set to
    // the integer 1000 gives "retention.ms" mapped to "1000".
    originalsWithPrefix(TOPIC_CONFIG_PREFIX).forEach((k, v) -> configs.put(k, String.valueOf(v)));
    // A new map on each call, so callers may change it.
    return configs;
  }

  public Properties getProducerProperties() {
    Properties properties = new Properties();
    // Keys lose the prefix, so "producer.acks" becomes "acks"; these entries pass through without
    // validation.
    properties.putAll(originalsWithPrefix(PRODUCER_PREFIX));
    // Set after putAll, so these serializers win over any given under the prefix.
    properties.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    properties.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
    return properties;
  }
}
