package io.confluent.kafkarest.extension;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class ResourceAccesslistFeature {

  private ResourceAccesslistFeature() {
  }

  /** The name under which an access list allows or denies a resource or one of its methods. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.TYPE, ElementType.METHOD})
  public @interface ResourceName {

    String value();
  }
}
