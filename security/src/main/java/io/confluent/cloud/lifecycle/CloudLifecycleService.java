/*
 * Marker type for a cloud lifecycle service; it declares no methods.
 */
package io.confluent.cloud.lifecycle;

public interface CloudLifecycleService {
}
