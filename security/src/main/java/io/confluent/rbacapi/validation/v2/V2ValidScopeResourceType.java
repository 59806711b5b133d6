/*
 * Constraint that accepts null or a scope type, meaning an outer key of some role's access policy.
 */
package io.confluent.rbacapi.validation.v2;

import io.confluent.rbacapi.validation.common.LoadedNamesValidator;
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
@Constraint(validatedBy = V2ValidScopeResourceType.ScopeResourceTypeValidator.class)
public @interface V2ValidScopeResourceType {

  String message() default "Invalid scope type";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  class ScopeResourceTypeValidator extends LoadedNamesValidator<V2ValidScopeResourceType> {

    /**
     * Static and volatile, shared by all instances; empty until loadScopeResourceType runs.
     */
    private static volatile Set<String> scopeTypes = Set.of();

    public ScopeResourceTypeValidator() {
      super(() -> scopeTypes, true);
    }

    public static void loadScopeResourceType(RbacRoles rbacRoles) {
      // Takes only the outer keys, so the resource types and operations beneath them are not
      // collected.
      scopeTypes = LoadedNamesValidator.collect(rbacRoles, role -> role.accessPolicy().keySet().stream());
    }
  }
}
