package io.confluent.tokenapi.exceptions;

/** A token can't be issued: without a cause, to this caller (401); with one, at all. */
public class AuthenticationTokenException extends RuntimeException {

  public AuthenticationTokenException(String message) {
    super(message);
  }

  public AuthenticationTokenException(String message, Throwable cause) {
    super(message, cause);
  }
}
