/*
 * Pairs a raw HTTP response, which must not be null, with its body decoded to type S, which may be
 * null.
 */
package io.confluent.shaded.io.confluent.telemetry.client;

import io.confluent.shaded.org.asynchttpclient.Response;

import java.util.Objects;

public class TelemetryHttpResponse<S> {

  private final Response response;
  private final S body;

  public TelemetryHttpResponse(Response response, S body) {
    this.response = Objects.requireNonNull(response);
    this.body = body;
  }

  public Response getResponse() {
    return response;
  }

  public S getBody() {
    return body;
  }
}
