/*
 * JAX-RS JSON reader and writer that uses the ObjectMapper it is given instead of building its
 * own.
 */
package io.confluent.rbacapi.jackson;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

public class MdsJacksonMessageBodyProvider extends JacksonJsonProvider {

  public MdsJacksonMessageBodyProvider(ObjectMapper objectMapper) {
    super(objectMapper);
  }
}
