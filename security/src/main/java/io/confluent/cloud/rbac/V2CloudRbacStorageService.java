package io.confluent.cloud.rbac;

/** The cloud role binding storage of a cloud auth store. */
public interface V2CloudRbacStorageService {
}
