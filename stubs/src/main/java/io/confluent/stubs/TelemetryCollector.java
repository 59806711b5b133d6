/*
 * Stand-in for the telemetry collector server (and a plain HTTP proxy): takes zstd-compressed
 * protobuf StringValue payloads and answers each with a StringValue naming what it received.
 */
package io.confluent.stubs;

import com.github.luben.zstd.ZstdInputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.confluent.shaded.com.google.protobuf.StringValue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class TelemetryCollector implements AutoCloseable {

  private final HttpServer server;
  private final String expectedAuthorization;
  private final AtomicInteger failuresLeft = new AtomicInteger();
  private final AtomicInteger requests = new AtomicInteger();
  private final AtomicInteger proxied = new AtomicInteger();
  private final List<String> received = new CopyOnWriteArrayList<>();

  public TelemetryCollector(String user, String password) throws IOException {
    this.expectedAuthorization = user == null ? null : "Basic " + Base64.getEncoder()
        .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public URI uri() {
    return URI.create("http://127.0.0.1:" + server.getAddress().getPort());
  }

  public void failNext(int n) {
    failuresLeft.set(n);
  }

  public int requests() {
    return requests.get();
  }

  public int proxiedRequests() {
    return proxied.get();
  }

  public List<String> received() {
    return received;
  }

  private void handle(HttpExchange exchange) throws IOException {
    requests.incrementAndGet();
    if (exchange.getRequestURI().isAbsolute()) {
      proxied.incrementAndGet();
    }
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    if (!"POST".equals(exchange.getRequestMethod())) {
      respond(exchange, 405, null);
    } else if (expectedAuthorization != null && !expectedAuthorization.equals(auth)) {
      respond(exchange, 401, null);
    } else if (!"zstd".equals(encoding) || type == null
        || !type.startsWith("application/x-protobuf")) {
      respond(exchange, 415, null);
    } else if (failuresLeft.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
      respond(exchange, 503, null);
    } else {
      StringValue payload;
      try (InputStream in = new ZstdInputStream(exchange.getRequestBody())) {
        payload = StringValue.parseFrom(in);
      }
      received.add(payload.getValue());
      respond(exchange, 200, StringValue.of("received " + payload.getValue()).toByteArray());
    }
  }

  private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "application/x-protobuf");
    exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
    if (body != null) {
      exchange.getResponseBody().write(body);
    }
    exchange.close();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
