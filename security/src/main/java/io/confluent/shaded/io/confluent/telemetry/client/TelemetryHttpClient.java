/*
 * Sends protobuf messages as compressed HTTP POST requests and reports each outcome through an
 * RxJava Single. The nested Builder collects the URL, timeouts, retry, compression and supplier
 * settings. The private constructor either takes an injected client or builds an async HTTP client
 * with library retries turned off, plus an optional connection cap and rate-limit filter. submit
 * serializes and compresses the payload and reads credentials and proxy settings from their
 * suppliers for that call. It then runs the request with up to maxAttempts tries and hands the
 * result or a TelemetryClientException to a SingleSubject; close releases the underlying client.
 */
package io.confluent.shaded.io.confluent.telemetry.client;

import io.confluent.shaded.com.google.common.annotations.VisibleForTesting;
import io.confluent.shaded.com.google.common.base.Preconditions;
import io.confluent.shaded.com.google.protobuf.MessageLite;
import io.confluent.shaded.io.netty.handler.codec.http.HttpHeaderNames;
import io.confluent.shaded.io.netty.handler.codec.http.HttpStatusClass;
import io.confluent.shaded.io.reactivex.Flowable;
import io.confluent.shaded.io.reactivex.Single;
import io.confluent.shaded.io.reactivex.disposables.Disposable;
import io.confluent.shaded.io.reactivex.subjects.SingleSubject;
import io.confluent.shaded.org.asynchttpclient.DefaultAsyncHttpClientConfig;
import io.confluent.shaded.org.asynchttpclient.Dsl;
import io.confluent.shaded.org.asynchttpclient.Request;
import io.confluent.shaded.org.asynchttpclient.RequestBuilder;
import io.confluent.shaded.org.asynchttpclient.extras.guava.RateLimitedThrottleRequestFilter;
import io.confluent.shaded.org.asynchttpclient.proxy.ProxyServer;
import io.confluent.shaded.org.asynchttpclient.util.HttpConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Telemetry HTTP client implementation.
 *
 * <p>
 * It is used to publish metrics to a Telemetry Server.
 */
public class TelemetryHttpClient<T extends MessageLite, S> implements AutoCloseable {

  public static final String V1_METRICS_ENDPOINT = "/v1/metrics";
  private static final Logger logger = LoggerFactory.getLogger(TelemetryHttpClient.class);
  private static final String CONTENT_TYPE_X_PROTOBUF = "application/x-protobuf";
  /**
   * Used only to build the messageType parameter of the builder's default content type.
   */
  private static final String OPENCENSUS_PROTO = "opencensus.proto.agent.metrics.v1";

  private final String contentType;
  private final CloseableRxHttpClient httpClient;
  private final Supplier<Credentials> credentialsSupplier;
  private final Supplier<ProxyConfig> proxyConfigSupplier;

  private final String requestUrl;
  private final int maxAttempts;
  private final int retryDelay;
  private final Compressor compressor;
  /**
   * Turns a successful response body into S; build() refuses to create a client while this is
   * null.
   */
  private final Function<ByteBuffer, S> responseDeserializer;

  private TelemetryHttpClient(Builder<S> builder) {
    this.requestUrl = builder.baseUrl + builder.endpoint;
    this.credentialsSupplier = builder.credentialsSupplier;
    this.contentType = builder.contentType;
    this.maxAttempts = builder.maxAttempts;
    this.retryDelay = builder.retryDelay;
    // One compressor is created per client and reused by every submit call.
    this.compressor = builder.compression.createCompressor();
    this.responseDeserializer = builder.responseDeserializer;
    this.proxyConfigSupplier = builder.proxyConfigSupplier;
    // An injected client is used as is, so the timeout, connection and rate-limit settings below
    // do not apply to it.
    if (builder.httpClient != null) {
      this.httpClient = builder.httpClient;
    } else {
      DefaultAsyncHttpClientConfig.Builder config =
          Dsl.config()
              .setRequestTimeout(builder.requestTimeout)
              .setConnectTimeout(builder.connectTimeout)
              .setMaxRequestRetry(0);
      // The default of -1, and also 0, leave the library's connection limit unset.
      if (builder.maxConnections > 0) {
        config.setMaxConnections(builder.maxConnections);
      }
      if (builder.rateLimitPerSecond > 0) {
        // The throttle filter takes the connection count, so a rate limit with the default
        // maxConnections of -1 fails here; for example, setRateLimitPerSecond(10) without
        // setMaxConnections throws.
        if (builder.maxConnections < 0) {
          throw new TelemetryClientException("Failed to create RateLimitedThrottleRequestFilter."
              + " MaxConnections needs to be set to non-negative value"
              + " before adding the RateLimitedThrottleRequestFilter.");
        }
        config.addRequestFilter(new RateLimitedThrottleRequestFilter(builder.maxConnections,
            builder.rateLimitPerSecond));
      }
      this.httpClient = new CloseableRxHttpClient(Dsl.asyncHttpClient(config));
    }
  }

  @Override
  public void close() throws IOException {
    // Closes the underlying client, including one injected through the builder.
    this.httpClient.close();
  }

  private byte[] serializeAndCompress(MessageLite msg) throws IOException {
    // The uncompressed size is only an initial capacity; the buffer grows if the output is larger.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(msg.getSerializedSize());
    // The compressing stream must be closed before toByteArray so that the compressor flushes its
    // final bytes into baos.
    try (OutputStream encodingOutputStream = compressor.compress(baos)) {
      msg.writeTo(encodingOutputStream);
    }
    return baos.toByteArray();
  }

  /**
   * Never throws for request or serialization failures; every outcome arrives through the returned
   * Single.
   */
  public Single<TelemetryHttpResponse<S>> submit(T payload) {
    SingleSubject<TelemetryHttpResponse<S>> subject = SingleSubject.create();
    byte[] messageBytes;
    try {
      messageBytes = serializeAndCompress(payload);
    } catch (IOException e) {
      // The subject is returned already failed and no request is sent.
      subject.onError(new TelemetryClientException("Failed to serialize protobuf message", e));
      return subject;
    }

    RequestBuilder requestBuilder =
        new RequestBuilder(HttpConstants.Methods.POST)
            .setUrl(requestUrl)
            .setHeader(HttpHeaderNames.CONTENT_ENCODING, compressor.getHttpHeaderValue())
            .setHeader(HttpHeaderNames.CONTENT_TYPE, contentType)
            .setHeader(HttpHeaderNames.ACCEPT, CONTENT_TYPE_X_PROTOBUF)
            .setBody(messageBytes);

    // Credentials and proxy are resolved on every submit, so changed supplier values apply to the
    // next request.
    requestBuilder = setDynamicCredentials(requestBuilder);

    Request request = requestBuilder.build();

    // Disposable used if the subject is (for instance) disposed
    Disposable disposable =
        httpClient
            .prepare(request)
            .doOnSubscribe(it -> logger.debug("Submitting payload to {}", requestUrl))
            .map(
                response -> {
                  // Any status outside 2xx, including redirects, becomes an exception that flows
                  // into retryWhen, so a 500 is retried like a network error; the deserializer
                  // runs only on success.
                  if (HttpStatusClass.valueOf(response.getStatusCode()) != HttpStatusClass.SUCCESS) {
                    throw new TelemetryClientException(
                        String.format(
                            "%d %s: %s",
                            response.getStatusCode(),
                            response.getStatusText(),
                            response.toString()));
                  }

                  return new TelemetryHttpResponse<>(
                      response,
                      responseDeserializer.apply(response.getResponseBodyAsByteBuffer()));
                })
            .retryWhen(
                exceptions ->
                    exceptions
                        .zipWith(
                            Flowable.range(1, maxAttempts),
                            (ex, attempt) -> {
                              if (attempt >= maxAttempts) {
                                throw new TelemetryClientException(
                                    String.format(
                                        "Failed to submit metrics after %d attempt(s). Last error: %s",
                                        maxAttempts, ex.getMessage()),
                                    ex);
                              }

                              logger.warn(
                                  "Error submitting metrics (attempt {} of {}, will retry in {} second(s)...): {}",
                                  attempt,
                                  maxAttempts,
                                  retryDelay,
                                  ex.getMessage());

                              return ex;
                            })
                        .delay(retryDelay, TimeUnit.SECONDS))
            .subscribe(
                response -> {
                  logger.debug("Successfully submitted metrics to {}", request.getUrl());
                  subject.onSuccess(response);
                },
                exception -> {
                  // A TelemetryClientException, such as the one from retry exhaustion, is passed
                  // on unchanged; any other error is wrapped with a message naming the URL.
                  String msg =
                      String.format(
                          "Failed to submit metrics to %s: %s", requestUrl, exception.getMessage());
                  logger.error(msg);
                  subject.onError(
                      exception instanceof TelemetryClientException
                          ? exception
                          : new TelemetryClientException(msg, exception));
                });

    // Disposing the returned Single disposes the request subscription, which stops any pending
    // retry.
    return subject.doOnDispose(disposable::dispose);
  }

  @VisibleForTesting
  RequestBuilder setDynamicCredentials(RequestBuilder requestBuilder) {
    // Both suppliers are called once per request; a null result means no server auth, and a null
    // proxy config means a direct connection.
    Credentials credentials = this.credentialsSupplier.get();
    if (credentials != null) {
      // Preemptive basic auth sends the Authorization header with the first request instead of
      // waiting for a 401 challenge.
      requestBuilder.setRealm(
          Dsl.basicAuthRealm(credentials.getUsername(), credentials.getPassword())
              .setUsePreemptiveAuth(true));
    }
    ProxyConfig proxyConfig = this.proxyConfigSupplier.get();
    if (proxyConfig != null) {
      URI proxyUrl = proxyConfig.getProxyUrl();
      // Only host and port are taken from the proxy URI; a URI without an explicit port yields -1
      // from getPort.
      ProxyServer.Builder proxyServer = Dsl.proxyServer(proxyUrl.getHost(), proxyUrl.getPort());
      Credentials proxyCredentials = proxyConfig.getProxyCredentials();
      if (proxyCredentials != null) {
        proxyServer.setRealm(
            Dsl.basicAuthRealm(proxyCredentials.getUsername(), proxyCredentials.getPassword())
                .setUsePreemptiveAuth(true));
      }
      requestBuilder.setProxyServer(proxyServer);
    }
    return requestBuilder;
  }

  /**
   * Builder for {@link TelemetryHttpClient}.
   */
  public static class Builder<S> {

    private static final URI DEFAULT_BASE_URL =
        URI.create("https://collector.telemetry.example");
    /**
     * Timeouts are in milliseconds: 30000 for the whole request and 5000 for connecting.
     */
    private static final int DEFAULT_REQUEST_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(30);
    private static final int DEFAULT_CONNECT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(5);
    private static final int DEFAULT_MAX_ATTEMPTS = 3;
    /**
     * The -1 values for connections and rate limit mean unset, and the constructor skips those
     * settings.
     */
    private static final int DEFAULT_MAX_CONNECTIONS = -1;
    private static final int DEFAULT_RETRY_DELAY = 5;
    private static final double DEFAULT_RATE_LIMIT_PER_SECOND = -1;
    private static final CompressionAlgorithm DEFAULT_COMPRESSION = CompressionAlgorithm.ZSTD;
    /**
     * Evaluates to application/x-protobuf;messageType=opencensus.proto.agent.metrics.v1.
     */
    private static final String DEFAULT_CONTENT_TYPE =
        String.format("%s;messageType=%s", CONTENT_TYPE_X_PROTOBUF, OPENCENSUS_PROTO);

    private URI baseUrl = DEFAULT_BASE_URL;
    private String endpoint = V1_METRICS_ENDPOINT;
    private String contentType = DEFAULT_CONTENT_TYPE;
    /**
     * The default suppliers return null, so requests carry no credentials and use no proxy.
     */
    private Supplier<Credentials> credentialsSupplier = () -> null;
    private Supplier<ProxyConfig> proxyConfigSupplier = () -> null;
    private Function<ByteBuffer, S> responseDeserializer;

    /**
     * Stays null unless set through setHttpClient, in which case the constructor builds its own
     * client.
     */
    private CloseableRxHttpClient httpClient;

    private int requestTimeout = DEFAULT_REQUEST_TIMEOUT;
    private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
    private int maxAttempts = DEFAULT_MAX_ATTEMPTS;
    private int maxConnections = DEFAULT_MAX_CONNECTIONS;
    private int retryDelay = DEFAULT_RETRY_DELAY;
    private double rateLimitPerSecond = DEFAULT_RATE_LIMIT_PER_SECOND;
    private CompressionAlgorithm compression = DEFAULT_COMPRESSION;

    @VisibleForTesting
    Builder<S> setHttpClient(CloseableRxHttpClient httpClient) {
      this.httpClient = httpClient;
      return this;
    }

    public Builder<S> setResponseDeserializer(Function<ByteBuffer, S> responseDeserializer) {
      Preconditions.checkNotNull(responseDeserializer, "deserializer must not be null");
      this.responseDeserializer = responseDeserializer;
      return this;
    }

    public Builder<S> setBaseUrl(URI baseUrl) {
      this.baseUrl = Objects.requireNonNull(baseUrl, "baseUrl must not be null");
      return this;
    }

    public Builder<S> setCredentialsSupplier(Supplier<Credentials> credentialsSupplier) {
      this.credentialsSupplier =
          Objects.requireNonNull(credentialsSupplier, "credentialsSupplier must not be null");
      return this;
    }

    public Builder<S> setProxyConfigSupplier(Supplier<ProxyConfig> proxyConfigSupplier) {
      this.proxyConfigSupplier =
              Objects.requireNonNull(proxyConfigSupplier, "proxyConfigSupplier must not be null");
      return this;
    }

    /**
     * Not validated; values below 1 change retry behaviour as described in submit.
     */
    public Builder<S> setMaxAttempts(int maxAttempts) {
      this.maxAttempts = maxAttempts;
      return this;
    }

    /**
     * Must be set to zero or more before build when a rate limit is configured.
     */
    public Builder<S> setMaxConnections(int maxConnections) {
      this.maxConnections = maxConnections;
      return this;
    }

    /**
     * Values of 0 or below leave the throttle filter out.
     */
    public Builder<S> setRateLimitPerSecond(double rateLimitPerSecond) {
      this.rateLimitPerSecond = rateLimitPerSecond;
      return this;
    }

    /**
     * Seconds between attempts.
     */
    public Builder<S> setRetryDelay(int retryDelay) {
      this.retryDelay = retryDelay;
      return this;
    }

    public Builder<S> setRequestTimeout(int requestTimeout) {
      this.requestTimeout = requestTimeout;
      return this;
    }

    public Builder<S> setConnectTimeout(int connectTimeout) {
      this.connectTimeout = connectTimeout;
      return this;
    }

    /**
     * Not null-checked; a null value fails in the constructor when createCompressor is called.
     */
    public Builder<S> setCompression(CompressionAlgorithm compression) {
      this.compression = compression;
      return this;
    }

    /**
     * Appended directly to the base URL, so it should begin with a slash.
     */
    public Builder<S> setEndpoint(String endpoint) {
      Preconditions.checkNotNull(endpoint);
      this.endpoint = endpoint;
      return this;
    }

    /**
     * Sent as Content-Type; the Accept header stays application/x-protobuf whatever is set here.
     */
    public Builder<S> setContentType(String contentType) {
      this.contentType = contentType;
      return this;
    }

    /**
     * The payload type T is fixed only at build time, while S comes from the builder and the
     * deserializer.
     */
    public <T extends MessageLite> TelemetryHttpClient<T, S> build() {
      Preconditions.checkState(responseDeserializer != null,
              "Must specify a deserializer when building %s", TelemetryHttpClient.class);
      return new TelemetryHttpClient<>(this);
    }
  }
}
