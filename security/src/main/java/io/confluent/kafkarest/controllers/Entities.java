package io.confluent.kafkarest.controllers;

import java.util.Optional;

import javax.ws.rs.core.Response.Status;

final class Entities {

  private Entities() {
  }

  /** The entity, or a 404 REST error with the formatted message when it is absent. */
  static <T> T checkEntityExists(Optional<T> entity, String message, Object... args) {
    return entity.orElseThrow(() -> ErrorUtils.restError(Status.NOT_FOUND, String.format(message, args)));
  }
}
