/*
 * Constraint that accepts null or any resource type that appears as a key in an inner map of some
 * role's access policy.
 */
package io.confluent.rbacapi.validation.common;

import io.confluent.security.rbac.RbacRoles;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Set;

import javax.validation.Constraint;
import javax.validation.Payload;

@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ValidOptionalResourceType.OptionalResourceTypeValidator.class)
public @interface ValidOptionalResourceType {

  String message() default "Invalid resource type";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  class OptionalResourceTypeValidator extends LoadedNamesValidator<ValidOptionalResourceType> {

    /**
     * This set is separate from ValidResourceType's, so both loaders have to run. Until this one
     * does, only null passes.
     */
    private static volatile Set<String> resourceTypes = Set.of();

    public OptionalResourceTypeValidator() {
      super(() -> resourceTypes, true);
    }

    public static void loadResourceType(RbacRoles rbacRoles) {
      // Takes only the inner map keys, so the scope keys and the operations are left out.
      resourceTypes = LoadedNamesValidator.collect(rbacRoles, role -> role.accessPolicy().values().stream()
              .flatMap(types -> types.keySet().stream()));
    }
  }
}
