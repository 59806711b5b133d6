/*
 * Immutable value for one role binding row: the principal, the role it holds, the scope, and the
 * resource pattern, plus the row's id, created and modified times, deletion flag and last change
 * id. Every field is public and final, and the constructor stores its arguments as given, with no
 * checks.
 */
package io.confluent.cloud.rbac;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.time.LocalDateTime;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** A stored role binding row: one binding, on one resource pattern or none. */
public class CloudRoleBinding {

  public final String id;
  public final KafkaPrincipal principal;
  public final String role;
  public final Scope scope;
  public final ResourcePattern resourcePattern;
  public final LocalDateTime created;
  public final LocalDateTime modified;
  /**
   * A Boolean rather than a boolean, so it can hold null as well as true or false.
   */
  public final Boolean deleted;
  public final Long lastChangeId;

  public CloudRoleBinding(String id, KafkaPrincipal principal, String role, Scope scope,
      ResourcePattern resourcePattern, LocalDateTime created, LocalDateTime modified,
      Boolean deleted, Long lastChangeId) {
    this.id = id;
    this.principal = principal;
    this.role = role;
    this.scope = scope;
    this.resourcePattern = resourcePattern;
    this.created = created;
    this.modified = modified;
    this.deleted = deleted;
    this.lastChangeId = lastChangeId;
  }
}
