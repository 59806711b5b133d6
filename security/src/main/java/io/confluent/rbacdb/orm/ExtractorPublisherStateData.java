/*
 * Mutable bean for one stored publisher state: the sequence and change ids it reached, how many
 * role binding records it published, and when it was created.
 */
package io.confluent.rbacdb.orm;

import java.time.LocalDateTime;

/** A recorded publish: its last events message sequence id and role binding change id. */
public class ExtractorPublisherStateData {

  /**
   * The ids are boxed, so null can stand for a value that was never set.
   */
  private Long eventsKafkaMessageSequenceId;
  private Long roleBindingLastChangeId;
  private LocalDateTime timeCreated;
  /**
   * A primitive, so it reads as 0 until it is set.
   */
  private int totalRoleBindingRecordsPublished;

  public Long getEventsKafkaMessageSequenceId() {
    return eventsKafkaMessageSequenceId;
  }

  public void setEventsKafkaMessageSequenceId(Long eventsKafkaMessageSequenceId) {
    this.eventsKafkaMessageSequenceId = eventsKafkaMessageSequenceId;
  }

  public Long getRoleBindingLastChangeId() {
    return roleBindingLastChangeId;
  }

  public void setRoleBindingLastChangeId(Long roleBindingLastChangeId) {
    this.roleBindingLastChangeId = roleBindingLastChangeId;
  }

  public void setTimeCreated(LocalDateTime timeCreated) {
    this.timeCreated = timeCreated;
  }

  public int getTotalRoleBindingRecordsPublished() {
    return totalRoleBindingRecordsPublished;
  }

  public void setTotalRoleBindingRecordsPublished(int totalRoleBindingRecordsPublished) {
    this.totalRoleBindingRecordsPublished = totalRoleBindingRecordsPublished;
  }
}
