/*
 * Shares one embedded KRaft broker across all tests, started before the first and destroyed after
 * the last. config() gives the exporter a target topic with two partitions, a topic config
 * override, the broker's bootstrap address and a small event queue. Each test emits events, closes
 * the exporter, then checks the topic through Admin and reads the records back with a fresh
 * consumer. The binary codec puts event attributes in ce_ headers and the data in the value. The
 * structured codec writes JSON, and a route extension sends an event to another topic.
 */
package io.confluent.shaded.io.confluent.telemetry.events.exporter.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.telemetry.api.events.Event;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

class EventAsyncKafkaExporterTest {

  private static final EmbeddedKafkaKraftBroker broker = new EmbeddedKafkaKraftBroker(1, 1);

  @BeforeAll
  static void startBroker() {
    broker.afterPropertiesSet();
  }

  @AfterAll
  static void stopBroker() {
    broker.destroy();
  }

  private static Map<String, Object> config(String topic) {
    Map<String, Object> config = new HashMap<>();
    config.put("topic.name", topic);
    config.put("topic.partitions", 2);
    // The "topic.config." prefix passes retention.ms to topic creation; 3600000 ms is one hour.
    // The first test reads it back through describeConfigs.
    config.put("topic.config.retention.ms", "3600000");
    config.put("producer.bootstrap.servers", broker.getBrokersAsString());
    config.put("event.queue.size", 10);
    return config;
  }

  /**
   * Builds an event with a fixed source, type and content type, and data "data of <id>", so values
   * can be matched when read back.
   */
  private static Event event(String id, Map<String, String> extensions) {
    return new Event(id, URI.create("crn://example/cluster=a"), "io.example.audit", "text/plain",
        ("data of " + id).getBytes(StandardCharsets.UTF_8), extensions);
  }

  /**
   * Each topic gets its own group id and starts from the earliest offset, so reads see everything
   * written. Polling stops at count records or after 30 seconds, so it may return fewer (callers
   * check the size) or more if one poll brings extra.
   */
  private static List<ConsumerRecord<byte[], byte[]>> read(String topic, int count) {
    Map<String, Object> props = Map.of("bootstrap.servers", broker.getBrokersAsString(),
        "group.id", "test-" + topic, "auto.offset.reset", "earliest");
    List<ConsumerRecord<byte[], byte[]>> records = new ArrayList<>();
    try (KafkaConsumer<byte[], byte[]> consumer =
        new KafkaConsumer<>(props, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
      consumer.subscribe(Set.of(topic));
      long deadline = System.currentTimeMillis() + 30_000;
      while (records.size() < count && System.currentTimeMillis() < deadline) {
        consumer.poll(Duration.ofMillis(200)).forEach(records::add);
      }
    }
    return records;
  }

  private static String header(ConsumerRecord<byte[], byte[]> record, String key) {
    // An absent header makes lastHeader return null, so the test fails here with a
    // NullPointerException.
    return new String(record.headers().lastHeader(key).value(), StandardCharsets.UTF_8);
  }

  @Test
  void provisionsTopicAndExportsBinaryEventsOnClose() throws Exception {
    EventAsyncKafkaExporter exporter = EventAsyncKafkaExporter.newBuilder(config("events")).build();
    assertTrue(exporter.emit(event("e1", Map.of())));
    assertTrue(exporter.emit(event("e2", Map.of("region", "eu"))));
    // The records are read only after close, so close must deliver the two events that emit
    // accepted into the queue.
    exporter.close();

    try (Admin admin = Admin.create(Map.of("bootstrap.servers", broker.getBrokersAsString()))) {
      TopicDescription description =
          admin.describeTopics(Set.of("events")).allTopicNames().get().get("events");
      assertEquals(2, description.partitions().size());
      ConfigResource resource = new ConfigResource(ConfigResource.Type.TOPIC, "events");
      assertEquals("3600000", admin.describeConfigs(Set.of(resource)).all().get()
          .get(resource).get("retention.ms").value());
    }
    List<ConsumerRecord<byte[], byte[]>> records = read("events", 2);
    assertEquals(2, records.size());
    ConsumerRecord<byte[], byte[]> second =
        records.stream().filter(r -> header(r, "ce_id").equals("e2")).findFirst().orElseThrow();
    assertEquals("io.example.audit", header(second, "ce_type"));
    // The event's "region" extension becomes a ce_region header.
    assertEquals("eu", header(second, "ce_region"));
    assertEquals("data of e2", new String(second.value(), StandardCharsets.UTF_8));
  }

  @Test
  void structuredCodecWritesJsonAndRouteExtensionPicksTopic() throws Exception {
    Map<String, Object> config = config("structured");
    config.put("cloudevent.codec", "STRUCTURED");
    EventAsyncKafkaExporter exporter = EventAsyncKafkaExporter.newBuilder(config).build();
    exporter.emit(event("s1", Map.of()));
    exporter.emit(event("r1", Map.of("route", "routed")));
    exporter.close();

    // The structured topic holds only s1, because r1 was routed away. Its value is JSON carrying
    // the id and spec version 1.0.
    String json = new String(read("structured", 1).get(0).value(), StandardCharsets.UTF_8);
    assertTrue(json.contains("\"id\":\"s1\""), json);
    assertTrue(json.contains("\"specversion\":\"1.0\""), json);
    // The "route" extension sends r1 to the topic it names, and the JSON still includes the
    // extension.
    String routed = new String(read("routed", 1).get(0).value(), StandardCharsets.UTF_8);
    assertTrue(routed.contains("\"route\":\"routed\""), routed);
  }
}
