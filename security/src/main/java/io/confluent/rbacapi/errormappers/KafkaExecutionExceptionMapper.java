/*
 * Picks a mapper for an ExecutionException by looking at its cause, delegating instead of building
 * a response itself.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rest.RestConfig;

import java.util.concurrent.ExecutionException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.kafka.common.errors.ApiException;

/** Unwraps a failed Kafka future: its Kafka cause as a Kafka error, anything else as fallback. */
public class KafkaExecutionExceptionMapper implements ExceptionMapper<ExecutionException> {

  private final KafkaApiExceptionMapper kafkaMapper;
  private final ExceptionMapper<Throwable> fallback;

  public KafkaExecutionExceptionMapper(RestConfig config, ExceptionMapper<Throwable> fallback) {
    this.kafkaMapper = new KafkaApiExceptionMapper(config);
    this.fallback = fallback;
  }

  @Override
  public Response toResponse(ExecutionException e) {
    // Only the direct cause is tested. A Kafka error nested one level deeper, or a null cause,
    // goes to the fallback, which receives the wrapper itself rather than the cause.
    return e.getCause() instanceof ApiException
        ? kafkaMapper.toResponse((ApiException) e.getCause()) : fallback.toResponse(e);
  }
}
