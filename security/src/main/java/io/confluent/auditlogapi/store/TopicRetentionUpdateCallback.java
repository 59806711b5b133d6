package io.confluent.auditlogapi.store;

import io.confluent.auditlogapi.entities.AuditLogConfigSpec;

/** Hands the destination topics' retentions of a new audit log config on. */
@FunctionalInterface
public interface TopicRetentionUpdateCallback {

  boolean update(AuditLogConfigSpec update);
}
