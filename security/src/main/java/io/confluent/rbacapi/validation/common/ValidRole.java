/*
 * Constraint that accepts null or the exact name of a loaded role. loadRoles fills a static
 * volatile set that all validator instances share.
 */
package io.confluent.rbacapi.validation.common;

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
@Constraint(validatedBy = ValidRole.RoleValidator.class)
public @interface ValidRole {

  String message() default "Invalid role";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  class RoleValidator extends LoadedNamesValidator<ValidRole> {

    private static volatile Set<String> roles = Set.of();

    public RoleValidator() {
      super(() -> roles, true);
    }

    public static void loadRoles(RbacRoles rbacRoles) {
      // Each role adds only its name, so values are compared with role names exactly and
      // case-sensitively.
      roles = LoadedNamesValidator.collect(rbacRoles, role -> Stream.of(role.name()));
    }
  }
}
