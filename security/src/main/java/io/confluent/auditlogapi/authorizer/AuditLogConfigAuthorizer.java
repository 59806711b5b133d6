package io.confluent.auditlogapi.authorizer;

import io.confluent.security.authorizer.Authorizer;

import java.util.Set;
import java.util.function.Supplier;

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
}
