package io.confluent.mds;

/** Keeps settings as the brokers' dynamic configs. */
public interface DynamicConfigurator {
}
