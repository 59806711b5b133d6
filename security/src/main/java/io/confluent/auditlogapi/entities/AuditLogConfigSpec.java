package io.confluent.auditlogapi.entities;

/** The audit log configuration: where audit events go and how long each topic keeps them. */
public class AuditLogConfigSpec {
}
