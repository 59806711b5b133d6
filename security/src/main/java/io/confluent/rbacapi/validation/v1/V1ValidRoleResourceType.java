/*
 * Constraint that accepts null or a resource type listed in the access policy of a role that binds
 * with resources.
 */
package io.confluent.rbacapi.validation.v1;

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
@Constraint(validatedBy = V1ValidRoleResourceType.RoleResourceTypeValidator.class)
public @interface V1ValidRoleResourceType {

  String message() default "Resource type not bindable by any role";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  class RoleResourceTypeValidator extends LoadedNamesValidator<V1ValidRoleResourceType> {

    /**
     * Static and volatile, shared by all instances; while it is empty only null passes.
     */
    private static volatile Set<String> resourceTypes = Set.of();

    public RoleResourceTypeValidator() {
      super(() -> resourceTypes, true);
    }

    public static void loadRoleResourceType(RbacRoles rbacRoles) {
      // Roles whose bindWithResource is false add nothing. E.g. a role whose policy maps a scope
      // to {Topic: [Read]} adds Topic only if that role binds with resources.
      resourceTypes = LoadedNamesValidator.collect(rbacRoles, role -> !role.bindWithResource() ? Stream.empty() : role.accessPolicy().values()
              .stream().flatMap(types -> types.keySet().stream()));
    }
  }
}
