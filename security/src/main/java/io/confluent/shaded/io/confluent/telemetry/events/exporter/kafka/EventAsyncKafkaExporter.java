/*
 * Exports telemetry events to Kafka through the asynchronous exporter base class. newBuilder reads
 * a config map, picks a CloudEvent encoding, and describes the target topic from its name,
 * partitions, replicas and topic configs. It also builds a serializer that turns each event into a
 * CloudEvent inside a ProducerRecord. The builder passes producer properties, buffer size, topic
 * supplier and serializer to the superclass, which is left to queue and send the records.
 */
package io.confluent.shaded.io.confluent.telemetry.events.exporter.kafka;

import io.confluent.shaded.io.cloudevents.CloudEvent;
import io.confluent.shaded.io.cloudevents.core.format.EventFormat;
import io.confluent.shaded.io.cloudevents.core.message.Encoding;
import io.confluent.shaded.io.cloudevents.core.provider.EventFormatProvider;
import io.confluent.shaded.io.cloudevents.kafka.impl.KafkaSerializerMessageWriterImpl;
import io.confluent.shaded.io.confluent.telemetry.events.EventUtils;
import io.confluent.shaded.io.confluent.telemetry.events.exporter.kafka.async.AsyncKafkaExporter;
import io.confluent.shaded.io.confluent.telemetry.events.exporter.kafka.async.SingleTopicSupplier;
import io.confluent.shaded.io.confluent.telemetry.events.exporter.kafka.async.TopicSupplier;
import io.confluent.telemetry.api.events.Event;

import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Function;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventAsyncKafkaExporter extends AsyncKafkaExporter<Event> {

  private static final Logger log = LoggerFactory.getLogger(EventAsyncKafkaExporter.class);

  /**
   * Resolved once when the class loads and read only by the serializer when the encoding is
   * STRUCTURED.
   */
  public static EventFormat format = EventFormatProvider.getInstance().resolveFormat(
      "application/cloudevents+json");


  protected EventAsyncKafkaExporter(Builder builder) {
    super(
        builder.producerProperties,
        builder.bufferSize,
        builder.topicSupplier,
        builder.dataSerializer);
  }

  public static EventAsyncKafkaExporter.Builder newBuilder(Map<String, Object> config) {

    final Encoding encoding;
    // STRUCTURED is chosen only when "cloudevent.codec" equals Encoding.STRUCTURED.toString()
    // exactly; a missing key or any other value gives BINARY.
    if (config.containsKey("cloudevent.codec")) {
      if (config.get("cloudevent.codec").equals(Encoding.STRUCTURED.toString())) {
        encoding = Encoding.STRUCTURED;
      } else {
        encoding = Encoding.BINARY;
      }
    } else {
      encoding = Encoding.BINARY;
    }

    KafkaExporterConfig kafkaExporterConfig = new KafkaExporterConfig(config);
    // The replica count is narrowed to short because NewTopic takes a short replication factor.
    TopicSupplier<Event> topicSupplier = new SingleTopicSupplier<>(
        new NewTopic(
            kafkaExporterConfig.getTopicName(),
            kafkaExporterConfig.getTopicPartitions(),
            (short) kafkaExporterConfig.getTopicReplicas()
        ).configs(kafkaExporterConfig.getTopicConfig()),
        kafkaExporterConfig.getProducerProperties());

    Function<Event, ProducerRecord<String, byte[]>> dataSerializer = (event) -> {
      String topic = kafkaExporterConfig.getTopicName();
      // A "route" extension sends that event to the topic it names instead of the configured
      // topic; an event routed to "x" is written to topic "x".
      if (event.extensionNames().contains("route")) {
        topic = event.extension("route");
      }

      CloudEvent data = EventUtils.toCloudEvent(event);
      // The writer fills these headers: binary mode puts the CloudEvent attributes in headers,
      // while structured mode puts the whole event, JSON-encoded, in the value.
      RecordHeaders headers = new RecordHeaders();
      byte[] binaryData;

      if (encoding == Encoding.STRUCTURED) {
        binaryData = new KafkaSerializerMessageWriterImpl(headers).writeStructured(data, format);
      } else {
        binaryData = new KafkaSerializerMessageWriterImpl(headers).writeBinary(data);
      }

      // Key, partition and timestamp are null, so the producer picks the partition and stamps the
      // time.
      return new ProducerRecord<>(
          topic,
          null,
          null,
          null,
          binaryData,
          headers
      );
    };

    // Buffer size comes from "event.queue.size", which replaces the builder's default.
    return new EventAsyncKafkaExporter.Builder()
        .withProducerProperties(kafkaExporterConfig.getProducerProperties())
        .withBufferSize(kafkaExporterConfig.getInt("event.queue.size"))
        .withTopicSupplier(topicSupplier)
        .withDataSerializer(dataSerializer);
  }


  public static final class Builder {

    private Properties producerProperties;
    /**
     * Default used only when withBufferSize is never called.
     */
    private int bufferSize = 500;
    private TopicSupplier<Event> topicSupplier;
    private Function<Event, ProducerRecord<String, byte[]>> dataSerializer;

    public Builder withBufferSize(int bufferSize) {
      this.bufferSize = bufferSize;
      return this;
    }

    public Builder withProducerProperties(Properties producerProperties) {
      this.producerProperties = producerProperties;
      return this;
    }

    public Builder withTopicSupplier(TopicSupplier<Event> topicSupplier) {
      this.topicSupplier = topicSupplier;
      return this;
    }

    public Builder withDataSerializer(Function<Event, ProducerRecord<String, byte[]>> dataSerializer) {
      this.dataSerializer = dataSerializer;
      return this;
    }

    public EventAsyncKafkaExporter build() {
      // Only producer properties are checked here; a missing topic supplier or serializer is not
      // caught at build time.
      Objects.requireNonNull(this.producerProperties);
      return new EventAsyncKafkaExporter(this);
    }
  }
}
