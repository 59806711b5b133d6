package io.confluent.kafkarest.common;

import java.util.concurrent.CompletableFuture;

import org.apache.kafka.common.KafkaFuture;

public final class KafkaFutures {

  private KafkaFutures() {
  }

  /** Completes as the Kafka future does, failing with its cause rather than a wrapper. */
  public static <T> CompletableFuture<T> toCompletableFuture(KafkaFuture<T> kafkaFuture) {
    CompletableFuture<T> future = new CompletableFuture<>();
    kafkaFuture.whenComplete((value, error) -> {
      if (error != null) {
        future.completeExceptionally(error);
      } else {
        future.complete(value);
      }
    });
    return future;
  }
}
