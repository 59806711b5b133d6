/*
 * Marker type for the cloud RBAC storage service; it declares no methods.
 */
package io.confluent.cloud.rbac;

public interface V2CloudRbacStorageService {
}
