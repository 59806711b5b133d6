package io.confluent.security.authorizer;

import java.util.Objects;

import org.apache.kafka.common.resource.PatternType;

/** Matches resource patterns of its type; a null name matches any name, ANY any pattern type. */
public class ResourcePatternFilter {

  private final ResourceType resourceType;
  private final String name;
  private final PatternType patternType;

  public ResourcePatternFilter(ResourceType resourceType, String name, PatternType patternType) {
    this.resourceType = Objects.requireNonNull(resourceType);
    this.name = name;
    this.patternType = Objects.requireNonNull(patternType);
  }

  public boolean matches(ResourcePattern pattern) {
    return resourceType.equals(pattern.resourceType())
        && (name == null || name.equals(pattern.name()))
        && (patternType == PatternType.ANY || patternType == pattern.patternType());
  }
}
