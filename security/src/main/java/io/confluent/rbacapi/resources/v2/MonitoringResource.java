/*
 * Resource class built from an AuthCache.
 */
package io.confluent.rbacapi.resources.v2;

import io.confluent.security.auth.metadata.AuthCache;

public class MonitoringResource {

  public MonitoringResource(AuthCache authCache) {
  }
}
