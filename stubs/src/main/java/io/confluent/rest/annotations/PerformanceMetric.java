/*
 * Stand-in for the REST framework's performance metric annotation; this stand-in records nothing.
 */
package io.confluent.rest.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface PerformanceMetric {

  String value();
}
