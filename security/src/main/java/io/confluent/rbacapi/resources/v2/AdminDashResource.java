package io.confluent.rbacapi.resources.v2;

import io.confluent.cloud.rbac.V2CloudRbacStorageService;
import io.confluent.crn.ConfluentCloudCrnAuthority;

/** Its endpoints are not part of this application yet; the app registers it as it is. */
public class AdminDashResource {

  public AdminDashResource(V2CloudRbacStorageService storageService,
      ConfluentCloudCrnAuthority crnAuthority) {
  }
}
