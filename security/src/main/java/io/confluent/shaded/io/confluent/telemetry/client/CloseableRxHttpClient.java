/*
 * Wraps an AsyncHttpClient so requests run as RxJava Singles; a request goes out only on
 * subscription, and closing shuts the shared client down.
 */
package io.confluent.shaded.io.confluent.telemetry.client;

import io.confluent.shaded.io.reactivex.Single;
import io.confluent.shaded.org.asynchttpclient.AsyncHttpClient;
import io.confluent.shaded.org.asynchttpclient.ListenableFuture;
import io.confluent.shaded.org.asynchttpclient.Request;
import io.confluent.shaded.org.asynchttpclient.Response;

import java.io.Closeable;
import java.io.IOException;
import java.util.Objects;

/**
 * An AsyncHttpClient seen through RxJava: each subscription to a prepared request sends it anew.
 */
public class CloseableRxHttpClient implements Closeable {

  private final AsyncHttpClient client;

  public CloseableRxHttpClient(AsyncHttpClient client) {
    this.client = Objects.requireNonNull(client);
  }

  public Single<Response> prepare(Request request) {
    // Nothing is sent until a subscriber arrives, and two subscriptions send two requests.
    return Single.create(emitter -> {
      ListenableFuture<Response> future = client.executeRequest(request);
      // Disposing the subscription cancels the in-flight request.
      emitter.setCancellable(() -> future.cancel(true));
      future.toCompletableFuture().whenComplete((response, error) -> {
        if (error != null) {
          // tryOnError, unlike onError, drops the error quietly when the subscriber has already
          // disposed.
          emitter.tryOnError(error);
        } else {
          emitter.onSuccess(response);
        }
      });
    });
  }

  @Override
  public void close() throws IOException {
    client.close();
  }
}
