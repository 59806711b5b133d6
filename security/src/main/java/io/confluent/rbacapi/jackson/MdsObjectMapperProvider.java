/*
 * Returns a new ObjectMapper on each call. Unknown JSON properties make reading fail, and the
 * resulting JsonMappingException maps to 400.
 */
package io.confluent.rbacapi.jackson;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class MdsObjectMapperProvider {

  private MdsObjectMapperProvider() {
  }

  public static ObjectMapper getObjectMapper() {
    return new ObjectMapper().enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
  }
}
