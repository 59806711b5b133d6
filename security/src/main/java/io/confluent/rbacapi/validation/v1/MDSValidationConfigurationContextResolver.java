/*
 * Supplies Jersey with a validation config for any type it asks about. The traversable resolver
 * answers yes to every question.
 */
package io.confluent.rbacapi.validation.v1;

import java.lang.annotation.ElementType;

import javax.validation.Path;
import javax.validation.TraversableResolver;
import javax.ws.rs.ext.ContextResolver;

import org.glassfish.jersey.server.validation.ValidationConfig;

/** Lets validation reach into every nested bean, so their constraints are checked too. */
public class MDSValidationConfigurationContextResolver implements ContextResolver<ValidationConfig> {

  @Override
  public ValidationConfig getContext(Class<?> type) {
    // A new config is built on every call.
    return new ValidationConfig().traversableResolver(new TraversableResolver() {
      @Override
      public boolean isReachable(Object bean, Path.Node node, Class<?> rootBeanType, Path path,
          ElementType elementType) {
        // Returning true means no property is skipped when constraints are checked.
        return true;
      }

      @Override
      public boolean isCascadable(Object bean, Path.Node node, Class<?> rootBeanType, Path path,
          ElementType elementType) {
        // Returning true lets validation cascade into any property marked for it.
        return true;
      }
    });
  }
}
