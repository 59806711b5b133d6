/*
 * Maps a Kafka ApiException and its subclasses to a 500 JSON error with the exception's message.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rest.RestConfig;

import javax.ws.rs.core.Response.Status;

import org.apache.kafka.common.errors.ApiException;

public class KafkaApiExceptionMapper extends MdsExceptionMapper<ApiException> {

  public KafkaApiExceptionMapper(RestConfig config) {
    super(Status.INTERNAL_SERVER_ERROR);
  }
}
