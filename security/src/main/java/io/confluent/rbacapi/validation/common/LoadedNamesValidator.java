/*
 * Base class for Bean Validation checks that accept a string only if it is in a set of names drawn
 * from the loaded role definitions.
 */
package io.confluent.rbacapi.validation.common;

import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

import java.lang.annotation.Annotation;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/** Accepts the names loaded from the role policy at setup, and null where allowed. */
public abstract class LoadedNamesValidator<A extends Annotation>
    implements ConstraintValidator<A, String> {

  private final Supplier<Set<String>> names;
  private final boolean allowNull;

  /**
   * The supplier is read on every check, so names loaded after this validator was built still
   * count.
   */
  protected LoadedNamesValidator(Supplier<Set<String>> names, boolean allowNull) {
    this.names = names;
    this.allowNull = allowNull;
  }

  @Override
  public boolean isValid(String value, ConstraintValidatorContext context) {
    // The flag alone decides for null. Any other value must be in the current set, so an empty set
    // rejects every non-null value.
    return value == null ? allowNull : names.get().contains(value);
  }

  public static Set<String> collect(RbacRoles rbacRoles, Function<Role, Stream<String>> names) {
    // Flattens the names of every role into one unmodifiable set, and duplicates across roles
    // collapse into one entry.
    return rbacRoles.roles().stream().flatMap(names).collect(Collectors.toUnmodifiableSet());
  }
}
