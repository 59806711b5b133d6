package io.confluent.rbacapi.resources.v1;

import io.confluent.auditlogapi.authorizer.AuditLogConfigAuthorizer;
import io.confluent.auditlogapi.credentials.CredentialExtractor;
import io.confluent.auditlogapi.store.DynamicConfigAuditLogConfigStore;
import io.confluent.auditlogapi.store.TopicRetentionUpdateCallback;

import java.util.function.Function;

/** The audit log config; its endpoints are not part of this application yet. */
public class V1AuditLogConfigResource {

  public V1AuditLogConfigResource(AuditLogConfigAuthorizer authorizer,
      DynamicConfigAuditLogConfigStore store, CredentialExtractor credentialExtractor,
      Function<String, Long> topicRetentionMillis, TopicRetentionUpdateCallback retentionUpdate,
      Long timeoutNanos) {
  }
}
