package io.confluent.auditlogapi.authorizer;

import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.Scope;

import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** Lets through callers allowed on the metadata cluster and on every registered Kafka cluster. */
public class AuditLogConfigAuthorizer {

  private final Authorizer authorizer;
  private final String metadataClusterId;
  private final Supplier<Set<String>> kafkaClusterIds;

  public AuditLogConfigAuthorizer(Authorizer authorizer, String metadataClusterId,
      Supplier<Set<String>> kafkaClusterIds) {
    this.authorizer = authorizer;
    this.metadataClusterId = metadataClusterId;
    this.kafkaClusterIds = kafkaClusterIds;
  }

  public boolean isAllowed(KafkaPrincipal principal) {
    return Stream.concat(Stream.of(metadataClusterId), kafkaClusterIds.get().stream())
        .allMatch(id -> authorizer.authorize(principal, Scope.kafkaClusterScope(id)));
  }
}
