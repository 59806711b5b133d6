/*
 * Unchecked error of the telemetry client, with or without an underlying cause.
 */
package io.confluent.shaded.io.confluent.telemetry.client;

public class TelemetryClientException extends RuntimeException {

  public TelemetryClientException(String message) {
    super(message);
  }

  public TelemetryClientException(String message, Throwable cause) {
    super(message, cause);
  }
}
