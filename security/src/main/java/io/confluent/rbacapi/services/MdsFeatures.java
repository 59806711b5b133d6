/*
 * Holds a map of feature flags sorted by name. The map starts from a bundled JSON resource, and
 * flags are then switched on one at a time as auth modes are set up. It is serialized as a
 * features object. Every access locks the instance, and reads get a copy.
 */
package io.confluent.rbacapi.services;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.TreeMap;

/** The features this service has, so that a client can learn how to talk to it. */
public class MdsFeatures {

  public static final String BASIC_AUTH = "basic.auth.1.enabled";
  public static final String TOKEN_VALIDATION = "token.auth.1.enabled";
  public static final String TOKEN_GENERATION = "token.generation.1.enabled";

  private final Map<String, Boolean> features;

  private MdsFeatures(Map<String, Boolean> features) {
    // Copying into a TreeMap makes the map mutable and sorted by name, whatever kind of map
    // Jackson produced.
    this.features = new TreeMap<>(features);
  }

  /** The features every node has, from the shipped mds_features.json, before any is marked. */
  public static MdsFeatures loadBaselineFeatures(ObjectMapper objectMapper) {
    // The resource name is resolved relative to this class's package.
    try (InputStream in = MdsFeatures.class.getResourceAsStream("mds_features.json")) {
      return new MdsFeatures(objectMapper.readValue(in, new TypeReference<Map<String, Boolean>>() {}));
    } catch (IOException e) {
      // A read or parse failure is rethrown unchecked, so callers need no throws clause.
      throw new UncheckedIOException("Failed to load the baseline features", e);
    }
  }

  public synchronized void markBasicAuthEnabled() {
    // Sets the flag to true whether or not the baseline listed it.
    features.put(BASIC_AUTH, true);
  }

  public synchronized void markTokenValidationEnabled() {
    features.put(TOKEN_VALIDATION, true);
  }

  public synchronized void markTokenGenerationEnabled() {
    features.put(TOKEN_GENERATION, true);
  }

  @JsonProperty("features")
  public synchronized Map<String, Boolean> features() {
    // Returns a copy, so neither the JSON writer nor a caller can change the flags or see them
    // change mid-read.
    return new TreeMap<>(features);
  }
}
