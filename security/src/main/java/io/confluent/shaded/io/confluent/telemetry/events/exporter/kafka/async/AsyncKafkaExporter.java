/*
 * Decouples callers from Kafka: emit drops events into a bounded queue without blocking, and one
 * daemon thread drains the queue into a producer. The constructor provisions topics first, then
 * builds the producer and starts the thread, so a failed provisioning leaves no thread or
 * producer. The closed flag is shared between the two threads; close stops the thread, then sends
 * the rest from the closing thread.
 */
package io.confluent.shaded.io.confluent.telemetry.events.exporter.kafka.async;

import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Buffers events and produces them to Kafka from a background thread. The topics are provisioned
 * when the exporter is built; closing it sends what is still buffered.
 */
public class AsyncKafkaExporter<T> implements AutoCloseable {

  private static final Logger log = LoggerFactory.getLogger(AsyncKafkaExporter.class);

  private final BlockingQueue<T> buffer;
  private final Function<T, ProducerRecord<String, byte[]>> dataSerializer;
  private final Producer<String, byte[]> producer;
  private final Thread sender;
  private volatile boolean closed;

  public AsyncKafkaExporter(Properties producerProperties, int bufferSize,
      TopicSupplier<T> topicSupplier, Function<T, ProducerRecord<String, byte[]>> dataSerializer) {
    // ArrayBlockingQueue rejects a size below 1 with IllegalArgumentException.
    this.buffer = new ArrayBlockingQueue<>(bufferSize);
    this.dataSerializer = Objects.requireNonNull(dataSerializer);
    topicSupplier.ensureTopics();
    this.producer =
        new KafkaProducer<>(producerProperties, new StringSerializer(), new ByteArraySerializer());
    this.sender = new Thread(this::run, "async-kafka-exporter");
    // A daemon thread doesn't hold the JVM open if close is never called.
    this.sender.setDaemon(true);
    this.sender.start();
  }

  /** Takes the event into the buffer; false when the buffer is full or the exporter closed. */
  public boolean emit(T event) {
    // offer never blocks, so once bufferSize events are waiting a further emit returns false and
    // that event is lost.
    return !closed && buffer.offer(event);
  }

  private void run() {
    try {
      while (!closed) {
        // The timeout lets the loop see the closed flag within about 100 ms even when no events
        // arrive.
        T event = buffer.poll(100, TimeUnit.MILLISECONDS);
        if (event != null) {
          send(event);
        }
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag; the loop ends and close later sends what remains.
      Thread.currentThread().interrupt();
    }
  }

  private void send(T event) {
    try {
      // Delivery failures are only logged; the event isn't retried.
      producer.send(dataSerializer.apply(event), (metadata, error) -> {
        if (error != null) {
          log.warn("Failed to export event", error);
        }
      });
    } catch (RuntimeException e) {
      // Also catches serializer and send errors, so one bad event doesn't stop the thread.
      log.warn("Failed to export event", e);
    }
  }

  @Override
  public void close() throws InterruptedException {
    closed = true;
    // Waiting for the thread first means only this thread drains the queue below.
    sender.join();
    for (T event = buffer.poll(); event != null; event = buffer.poll()) {
      send(event);
    }
    // Closing the producer waits for sends still in flight.
    producer.close();
  }
}
