package io.confluent.cloud.lifecycle;

/** The cloud lifecycle service of a cloud auth store. */
public interface CloudLifecycleService {
}
