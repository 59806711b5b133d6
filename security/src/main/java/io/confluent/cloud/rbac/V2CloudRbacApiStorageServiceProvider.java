package io.confluent.cloud.rbac;

/** An auth store that keeps cloud role bindings. */
public interface V2CloudRbacApiStorageServiceProvider {

  V2CloudRbacStorageService getCloudRbacStorageService();
}
