package io.confluent.security.authorizer;

/** The broker's authorizer. */
public interface Authorizer {
}
