/*
 * Converts events to CloudEvents v1, copying id, source, type, data with its content type, and
 * every extension.
 */
package io.confluent.shaded.io.confluent.telemetry.events;

import io.confluent.shaded.io.cloudevents.CloudEvent;
import io.confluent.shaded.io.cloudevents.core.builder.CloudEventBuilder;
import io.confluent.telemetry.api.events.Event;

public final class EventUtils {

  private EventUtils() {
  }

  public static CloudEvent toCloudEvent(Event event) {
    CloudEventBuilder builder = CloudEventBuilder.v1()
        .withId(event.id())
        .withSource(event.source())
        .withType(event.type())
        .withData(event.dataContentType(), event.data());
    // Each extension name is set with its string value.
    event.extensionNames().forEach(name -> builder.withExtension(name, event.extension(name)));
    return builder.build();
  }
}
