package io.confluent.examples;

import io.confluent.shaded.io.confluent.telemetry.events.exporter.kafka.EventAsyncKafkaExporter;
import io.confluent.telemetry.api.events.Event;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

public class EventExporterExample {

  public static void main(String[] args) throws Exception {
    EmbeddedKafkaKraftBroker broker = new EmbeddedKafkaKraftBroker(1, 1);
    broker.afterPropertiesSet();
    try {
      Map<String, Object> config = new HashMap<>();
      config.put("topic.name", "events");
      config.put("producer.bootstrap.servers", broker.getBrokersAsString());
      config.put("event.queue.size", 100);
      export(config, event("1", Map.of()), event("2", Map.of("route", "routed-events")));
      config.put("cloudevent.codec", "STRUCTURED");
      export(config, event("3", Map.of()));

      Map<String, Object> props = Map.of("bootstrap.servers", broker.getBrokersAsString(),
          "group.id", "example", "auto.offset.reset", "earliest");
      try (KafkaConsumer<byte[], byte[]> consumer =
          new KafkaConsumer<>(props, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
        consumer.subscribe(List.of("events", "routed-events"));
        int seen = 0;
        for (int i = 0; i < 50 && seen < 3; i++) {
          for (var record : consumer.poll(Duration.ofMillis(200))) {
            seen++;
            StringBuilder headers = new StringBuilder();
            record.headers().forEach(h -> headers.append(h.key()).append('=')
                .append(new String(h.value(), StandardCharsets.UTF_8)).append(' '));
            System.out.println(record.topic() + " | " + headers + "| "
                + new String(record.value(), StandardCharsets.UTF_8));
          }
        }
      }
    } finally {
      broker.destroy();
    }
  }

  private static Event event(String id, Map<String, String> extensions) {
    return new Event(id, URI.create("crn://example/kafka=lkc-1"), "io.example.login",
        "text/plain", ("login " + id).getBytes(StandardCharsets.UTF_8), extensions);
  }

  private static void export(Map<String, Object> config, Event... events) throws Exception {
    EventAsyncKafkaExporter exporter = EventAsyncKafkaExporter.newBuilder(config).build();
    for (Event event : events) {
      exporter.emit(event);
    }
    exporter.close();
  }
}
