/*
 * Tests TelemetryHttpClient against a local TelemetryCollector stub that answers each payload with
 * "received " plus its text and counts requests. builder() sets the collector URL, a deserializer
 * that reads the answer as a protobuf StringValue, credentials matching those the collector was
 * made with, and zero retry delay. The tests cover the answer round trip, how attempts are
 * counted, reading the credential and proxy suppliers on each submit, and which builder settings
 * make build fail.
 */
package io.confluent.shaded.io.confluent.telemetry.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.confluent.shaded.com.google.protobuf.InvalidProtocolBufferException;
import io.confluent.shaded.com.google.protobuf.StringValue;
import io.confluent.stubs.TelemetryCollector;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TelemetryHttpClientTest {

  private final TelemetryCollector collector = new TelemetryCollector("telemetry", "secret");

  /**
   * Declares Exception because a checked exception thrown by a field initializer, here the
   * collector's constructor, must be declared by every constructor.
   */
  TelemetryHttpClientTest() throws Exception {
  }

  @AfterEach
  void stop() {
    collector.close();
  }

  /**
   * The deserializer cannot throw checked exceptions, so a parse failure is rethrown unchecked.
   */
  private static String parse(ByteBuffer body) {
    try {
      return StringValue.parseFrom(body).getValue();
    } catch (InvalidProtocolBufferException e) {
      throw new RuntimeException(e);
    }
  }

  private TelemetryHttpClient.Builder<String> builder() {
    return new TelemetryHttpClient.Builder<String>()
        .setBaseUrl(collector.uri())
        .setResponseDeserializer(TelemetryHttpClientTest::parse)
        .setCredentialsSupplier(() -> new Credentials("telemetry", "secret"))
        .setRetryDelay(0);
  }

  @Test
  void submitsCompressedPayloadWithAuthAndDeserializesAnswer() throws Exception {
    try (TelemetryHttpClient<StringValue, String> client = builder().build()) {
      TelemetryHttpResponse<String> response = client.submit(StringValue.of("cpu=3")).blockingGet();
      assertEquals(200, response.getResponse().getStatusCode());
      assertEquals("received cpu=3", response.getBody());
      assertEquals(List.of("cpu=3"), collector.received());
    }
  }

  @Test
  void retriesUntilSuccessThenGivesUpAfterMaxAttempts() throws Exception {
    try (TelemetryHttpClient<StringValue, String> client = builder().setMaxAttempts(3).build()) {
      // Two failures within three attempts: attempts 1 and 2 fail, attempt 3 succeeds, giving 3
      // requests. Three failures then use up all attempts, bringing the total to 6, and the
      // message names the attempt count.
      collector.failNext(2);
      assertEquals("received a", client.submit(StringValue.of("a")).blockingGet().getBody());
      assertEquals(3, collector.requests());

      collector.failNext(3);
      TelemetryClientException e = assertThrows(TelemetryClientException.class,
          () -> client.submit(StringValue.of("b")).blockingGet());
      assertEquals(6, collector.requests());
      assertEquals(true, e.getMessage().startsWith("Failed to submit metrics after 3 attempt(s)"));
    }
  }

  @Test
  void readsCredentialsAndProxyAtEachSubmit() throws Exception {
    AtomicReference<Credentials> credentials = new AtomicReference<>();
    AtomicReference<ProxyConfig> proxy = new AtomicReference<>();
    // The suppliers are read through AtomicReference. The first submit, with no credentials set
    // and one attempt, fails. After setting both, the same client succeeds through a proxy that
    // points at the collector itself.
    try (TelemetryHttpClient<StringValue, String> client = builder()
        .setMaxAttempts(1)
        .setCredentialsSupplier(credentials::get)
        .setProxyConfigSupplier(proxy::get)
        .build()) {
      assertThrows(TelemetryClientException.class,
          () -> client.submit(StringValue.of("anonymous")).blockingGet());

      credentials.set(new Credentials("telemetry", "secret"));
      proxy.set(new ProxyConfig(collector.uri(), null));
      assertEquals("received proxied", client.submit(StringValue.of("proxied")).blockingGet().getBody());
      assertEquals(1, collector.proxiedRequests());
    }
  }

  @Test
  void buildRulesForDeserializerAndRateLimit() throws Exception {
    // Building without a response deserializer throws IllegalStateException. A rate limit without
    // setMaxConnections fails with TelemetryClientException, while the same rate limit with two
    // connections builds and submits.
    assertThrows(IllegalStateException.class,
        () -> new TelemetryHttpClient.Builder<String>().setBaseUrl(collector.uri()).build());
    assertThrows(TelemetryClientException.class,
        () -> builder().setRateLimitPerSecond(10).build());
    try (TelemetryHttpClient<StringValue, String> client =
        builder().setRateLimitPerSecond(10).setMaxConnections(2).build()) {
      assertEquals("received limited", client.submit(StringValue.of("limited")).blockingGet().getBody());
    }
  }
}
