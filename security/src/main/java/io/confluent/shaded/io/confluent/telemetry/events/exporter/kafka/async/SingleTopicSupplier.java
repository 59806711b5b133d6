/*
 * Provisions one topic with a short-lived admin client; the synchronized method and volatile flag
 * make creation happen at most once across threads, and a failed attempt leaves the flag unset so
 * the next call tries again.
 */
package io.confluent.shaded.io.confluent.telemetry.events.exporter.kafka.async;

import java.util.Collections;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.errors.TopicExistsException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Creates its one topic through the admin client the first time it is asked, then no more. */
public class SingleTopicSupplier<T> implements TopicSupplier<T> {

  private static final Logger log = LoggerFactory.getLogger(SingleTopicSupplier.class);

  private final NewTopic topic;
  private final Properties adminProperties;
  private volatile boolean provisioned;

  public SingleTopicSupplier(NewTopic topic, Properties adminProperties) {
    this.topic = Objects.requireNonNull(topic);
    this.adminProperties = Objects.requireNonNull(adminProperties);
  }

  @Override
  public synchronized void ensureTopics() {
    // Later calls return at once without contacting the cluster.
    if (provisioned) {
      return;
    }
    try (Admin admin = Admin.create(adminProperties)) {
      // Blocks until the broker answers.
      admin.createTopics(Collections.singletonList(topic)).all().get();
      log.info("Created topic {}", topic.name());
    } catch (ExecutionException e) {
      // A topic that already exists counts as success.
      if (!(e.getCause() instanceof TopicExistsException)) {
        throw new IllegalStateException("Failed to create topic " + topic.name(), e.getCause());
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag before failing.
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Interrupted creating topic " + topic.name(), e);
    }
    provisioned = true;
  }
}
