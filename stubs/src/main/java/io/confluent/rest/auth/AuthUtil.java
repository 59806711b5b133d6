/* Stand-in for the auth helpers of the REST application framework (see Application). */
package io.confluent.rest.auth;

import io.confluent.rest.RestConfig;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.util.security.Constraint;

/**
 * Holds only two of the helpers that rest-utils' AuthUtil offers.
 */
public final class AuthUtil {

  private AuthUtil() {
  }

  public static boolean isCorsEnabled(RestConfig config) {
    return !config.getString(RestConfig.ACCESS_CONTROL_ALLOW_ORIGIN_CONFIG).isEmpty();
  }

  public static List<ConstraintMapping> createUnsecuredConstraints(RestConfig config) {
    return config.getList(RestConfig.AUTHENTICATION_SKIP_PATHS).stream().map(path -> {
      Constraint constraint = new Constraint();
      constraint.setAuthenticate(false);
      ConstraintMapping mapping = new ConstraintMapping();
      mapping.setConstraint(constraint);
      mapping.setMethod("*");
      mapping.setPathSpec(path);
      return mapping;
    }).collect(Collectors.toList());
  }
}
