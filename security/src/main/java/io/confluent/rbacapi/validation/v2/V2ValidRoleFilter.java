/*
 * Constraint that accepts null or the exact name of a loaded role, kept in this validator's own
 * static set.
 */
package io.confluent.rbacapi.validation.v2;

import io.confluent.rbacapi.validation.common.LoadedNamesValidator;
import io.confluent.security.rbac.RbacRoles;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Set;
import java.util.stream.Stream;

import javax.validation.Constraint;
import javax.validation.Payload;

@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = V2ValidRoleFilter.RoleFilterValidator.class)
public @interface V2ValidRoleFilter {

  String message() default "Invalid role filter";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  class RoleFilterValidator extends LoadedNamesValidator<V2ValidRoleFilter> {

    /**
     * Separate from ValidRole's set, so this loadRoles must run as well. Until it does, only null
     * passes.
     */
    private static volatile Set<String> roles = Set.of();

    public RoleFilterValidator() {
      super(() -> roles, true);
    }

    public static void loadRoles(RbacRoles rbacRoles) {
      // Each role adds only its name.
      roles = LoadedNamesValidator.collect(rbacRoles, role -> Stream.of(role.name()));
    }
  }
}
