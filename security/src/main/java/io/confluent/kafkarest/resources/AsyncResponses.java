/*
 * Helper holder for AsyncResponseBuilder, which ties a JAX-RS ResponseBuilder to a
 * CompletableFuture. A caller creates it with from, sets the entity future with entity, then calls
 * asyncResume. The AsyncResponse is resumed once the future finishes, with either a built response
 * or the failure.
 */
package io.confluent.kafkarest.resources;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.core.Response.ResponseBuilder;

public final class AsyncResponses {

  private AsyncResponses() {
  }

  /** Resumes an async response with a future's value as the entity, or with its failure. */
  public static final class AsyncResponseBuilder {

    private final ResponseBuilder responseBuilder;
    private CompletableFuture<?> entityFuture;

    private AsyncResponseBuilder(ResponseBuilder responseBuilder) {
      this.responseBuilder = Objects.requireNonNull(responseBuilder);
    }

    public static AsyncResponseBuilder from(ResponseBuilder responseBuilder) {
      return new AsyncResponseBuilder(responseBuilder);
    }

    public AsyncResponseBuilder entity(CompletableFuture<?> entityFuture) {
      this.entityFuture = Objects.requireNonNull(entityFuture);
      return this;
    }

    /**
     * entity must be called before this, because entityFuture starts as null.
     */
    public void asyncResume(AsyncResponse asyncResponse) {
      entityFuture.whenComplete((entity, error) -> {
        if (error == null) {
          asyncResponse.resume(responseBuilder.entity(entity).build());
        } else {
          // Failures passed on from dependent stages arrive wrapped in CompletionException, so the
          // cause is resumed instead and exception mappers see the real exception type.
          asyncResponse.resume(error instanceof CompletionException ? error.getCause() : error);
        }
      });
    }
  }
}
