/*
 * Resource class built from a V2CloudRbacStorageService and a cloud CRN authority.
 */
package io.confluent.rbacapi.resources.v2;

import io.confluent.cloud.rbac.V2CloudRbacStorageService;
import io.confluent.crn.ConfluentCloudCrnAuthority;

public class AdminDashResource {

  public AdminDashResource(V2CloudRbacStorageService storageService,
      ConfluentCloudCrnAuthority crnAuthority) {
  }
}
