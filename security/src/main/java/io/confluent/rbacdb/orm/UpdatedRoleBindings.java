package io.confluent.rbacdb.orm;

import io.confluent.security.rbac.RoleBinding;

import java.util.List;

/**
 * Role bindings to publish: index i of each list is the same binding, with whether it is deleted
 * and the events message sequence id drawn for it.
 */
public class UpdatedRoleBindings {

  /** Why the bindings are published; the value is what the publisher state stores. */
  public enum PublishType {
    PERIODIC("PERIODIC"),
    MANUAL("MANUAL");

    public final String value;

    PublishType(String value) {
      this.value = value;
    }
  }

  public final List<RoleBinding> roleBindings;
  public final List<Boolean> deleted;
  public final List<Long> messageSequenceIds;
  /** The highest change id among the bindings, -1 when there are none. */
  public final long lastChangeId;
  public final long queryTimeMs;
  private PublishType publishType;

  public UpdatedRoleBindings(List<RoleBinding> roleBindings, List<Boolean> deleted,
      List<Long> messageSequenceIds, long lastChangeId, long queryTimeMs) {
    this.roleBindings = roleBindings;
    this.deleted = deleted;
    this.messageSequenceIds = messageSequenceIds;
    this.lastChangeId = lastChangeId;
    this.queryTimeMs = queryTimeMs;
  }

  public PublishType getPublishType() {
    return publishType;
  }

  public void setPublishType(PublishType publishType) {
    this.publishType = publishType;
  }
}
