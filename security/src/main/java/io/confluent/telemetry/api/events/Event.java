/*
 * Immutable event with CloudEvents attributes; id, source and type are required, while content
 * type and data may be null. Extensions are copied on construction.
 */
package io.confluent.telemetry.api.events;

import java.net.URI;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** An event to export: CloudEvent attributes, its data, and string-valued extensions. */
public final class Event {

  private final String id;
  private final URI source;
  private final String type;
  private final String dataContentType;
  private final byte[] data;
  private final Map<String, String> extensions;

  public Event(String id, URI source, String type, String dataContentType, byte[] data,
      Map<String, String> extensions) {
    this.id = Objects.requireNonNull(id);
    this.source = Objects.requireNonNull(source);
    this.type = Objects.requireNonNull(type);
    this.dataContentType = dataContentType;
    this.data = data;
    // Map.copyOf throws NullPointerException for a null map, key or value, and the copy can't be
    // changed later.
    this.extensions = Map.copyOf(extensions);
  }

  public String id() {
    return id;
  }

  public URI source() {
    return source;
  }

  public String type() {
    return type;
  }

  public String dataContentType() {
    return dataContentType;
  }

  public byte[] data() {
    return data;
  }

  public Set<String> extensionNames() {
    return extensions.keySet();
  }

  /**
   * Null for a name not among extensionNames.
   */
  public String extension(String name) {
    return extensions.get(name);
  }
}
