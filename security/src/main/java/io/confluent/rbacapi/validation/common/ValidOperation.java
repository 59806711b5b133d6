/*
 * Constraint that accepts null or any operation named anywhere in a role's access policy. The
 * operations are loaded once from RbacRoles into a static set.
 */
package io.confluent.rbacapi.validation.common;

import io.confluent.security.rbac.RbacRoles;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import java.util.Set;

import javax.validation.Constraint;
import javax.validation.Payload;

@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ValidOperation.OperationValidator.class)
public @interface ValidOperation {

  String message() default "Invalid operation";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  class OperationValidator extends LoadedNamesValidator<ValidOperation> {

    /**
     * Static and volatile, so every validator instance sees the latest load. It stays empty until
     * loadOperations runs, and until then only null passes.
     */
    private static volatile Set<String> operations = Set.of();

    public OperationValidator() {
      super(() -> operations, true);
    }

    public static void loadOperations(RbacRoles rbacRoles) {
      // Goes into each policy's inner maps and flattens their operation lists, collecting every
      // operation of every resource type.
      operations = LoadedNamesValidator.collect(rbacRoles, role -> role.accessPolicy().values().stream()
              .flatMap(types -> types.values().stream()).flatMap(List::stream));
    }
  }
}
