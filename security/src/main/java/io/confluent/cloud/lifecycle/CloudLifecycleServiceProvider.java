package io.confluent.cloud.lifecycle;

/** An auth store that runs a cloud lifecycle service. */
public interface CloudLifecycleServiceProvider {

  CloudLifecycleService cloudLifecycleService();
}
