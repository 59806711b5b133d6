package io.confluent.kafkarest.controllers;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.kafka.common.errors.ClusterLinkExistsException;
import org.apache.kafka.common.errors.ClusterLinkNotFoundException;

final class ErrorUtils {

  private ErrorUtils() {
  }

  /** A REST error whose response carries a JSON body with the status code and the message. */
  static WebApplicationException restError(Status status, String message) {
    return new WebApplicationException(message, Response.status(status)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(Map.of("error_code", status.getStatusCode(), "message", message))
        .build());
  }

  /** Turns a missing link into a 404 REST error and an existing link into a 409 one. */
  static <T> CompletableFuture<T> catchClusterLinkingExceptions(CompletableFuture<T> future) {
    return future.handle((value, error) -> {
      if (error == null) {
        return value;
      }
      Throwable cause = error instanceof CompletionException ? error.getCause() : error;
      if (cause instanceof ClusterLinkNotFoundException) {
        throw restError(Status.NOT_FOUND, cause.getMessage());
      }
      if (cause instanceof ClusterLinkExistsException) {
        throw restError(Status.CONFLICT, cause.getMessage());
      }
      throw new CompletionException(cause);
    });
  }
}
