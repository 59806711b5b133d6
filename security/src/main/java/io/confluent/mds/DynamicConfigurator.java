package io.confluent.mds;

import java.util.concurrent.CompletableFuture;

/** Keeps settings as the brokers' dynamic configs. */
public interface DynamicConfigurator {

  CompletableFuture<Void> setBrokerConfig(String name, String value);
}
