/*
 * Supplies the cloud RBAC storage service through a single getter.
 */
package io.confluent.cloud.rbac;

public interface V2CloudRbacApiStorageServiceProvider {

  V2CloudRbacStorageService getCloudRbacStorageService();
}
