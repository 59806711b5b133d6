/*
 * Names resources of one type, by exact name or by prefix, as an immutable value with field-wise
 * equality, so patterns work as set members and map keys. A pattern turns into a filter that
 * selects patterns equal to it.
 */
package io.confluent.security.authorizer;

import java.util.Objects;

import org.apache.kafka.common.resource.PatternType;

/** Resources of a type by name, literally or by prefix. */
public class ResourcePattern {

  public static final String WILDCARD_RESOURCE = "*";

  private final ResourceType resourceType;
  private final String name;
  private final PatternType patternType;

  public ResourcePattern(String resourceType, String name, PatternType patternType) {
    this(new ResourceType(resourceType), name, patternType);
  }

  public ResourcePattern(ResourceType resourceType, String name, PatternType patternType) {
    this.resourceType = resourceType;
    this.name = name;
    this.patternType = patternType;
  }

  /**
   * Builds the literal "*" pattern of the type, which equals any other pattern built from the same
   * type, name and pattern type.
   */
  public static ResourcePattern all(ResourceType resourceType) {
    return new ResourcePattern(resourceType, WILDCARD_RESOURCE, PatternType.LITERAL);
  }

  public ResourceType resourceType() {
    return resourceType;
  }

  public String name() {
    return name;
  }

  public PatternType patternType() {
    return patternType;
  }

  /**
   * The filter throws NullPointerException if this type or pattern type is null; with a null name
   * it matches any name, and with ANY it matches any pattern type.
   */
  public ResourcePatternFilter toFilter() {
    return new ResourcePatternFilter(resourceType, name, patternType);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ResourcePattern)) {
      return false;
    }
    ResourcePattern other = (ResourcePattern) o;
    return Objects.equals(resourceType, other.resourceType) && Objects.equals(name, other.name)
        && patternType == other.patternType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(resourceType, name, patternType);
  }

  @Override
  public String toString() {
    // E.g. type Topic, LITERAL and name orders give "Topic:LITERAL:orders".
    return resourceType + ":" + patternType + ":" + name;
  }
}
