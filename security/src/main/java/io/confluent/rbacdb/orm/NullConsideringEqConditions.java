/*
 * Builds jOOQ conditions that treat two nulls as equal by using IS NOT DISTINCT FROM, whereas
 * plain eq never matches a null.
 */
package io.confluent.rbacdb.orm;

import org.jooq.Condition;
import org.jooq.Field;

public final class NullConsideringEqConditions {

  private NullConsideringEqConditions() {
  }

  public static <T> Condition bothNullOrEq(Field<T> field, T value) {
    return field.isNotDistinctFrom(value);
  }

  public static <T> Condition bothNullOrEq(Field<T> field, Field<T> other) {
    return field.isNotDistinctFrom(other);
  }
}
