/*
 * Gives access to a cloud lifecycle service through its single accessor.
 */
package io.confluent.cloud.lifecycle;

public interface CloudLifecycleServiceProvider {

  CloudLifecycleService cloudLifecycleService();
}
