package io.confluent.security.authorizer;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

public interface Authorizer {

  /** Whether the principal may manage the given scope. */
  boolean authorize(KafkaPrincipal principal, Scope scope);
}
