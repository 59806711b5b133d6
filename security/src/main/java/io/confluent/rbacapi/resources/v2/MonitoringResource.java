package io.confluent.rbacapi.resources.v2;

import io.confluent.security.auth.metadata.AuthCache;

/** Its endpoints are not part of this application yet; the app registers it as it is. */
public class MonitoringResource {

  public MonitoringResource(AuthCache authCache) {
  }
}
