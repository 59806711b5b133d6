/*
 * Jackson module that attaches mixin annotations to Scope without changing Scope itself.
 */
package io.confluent.rbacapi.jackson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.module.SimpleModule;

import io.confluent.security.authorizer.Scope;

import java.util.List;
import java.util.Map;

/** JSON of the security model: a scope is its path and its clusters. */
public class MdsJacksonModule extends SimpleModule {

  public MdsJacksonModule() {
    super("MdsJacksonModule");
    setMixInAnnotation(Scope.class, ScopeMixin.class);
  }

  abstract static class ScopeMixin {

    /**
     * These annotations apply to Scope's matching constructor that takes a List and a Map, so
     * reading JSON calls it with the path and clusters fields.
     */
    @JsonCreator
    ScopeMixin(@JsonProperty("path") List<String> path,
        @JsonProperty("clusters") Map<String, String> clusters) {
    }

    /**
     * When writing, Scope's path() and clusters() accessors become the JSON properties.
     */
    @JsonProperty
    abstract List<String> path();

    @JsonProperty
    abstract Map<String, String> clusters();
  }
}
