/*
 * Says whether this node leads, and gives the leader's and all nodes' URLs for a protocol.
 */
package io.confluent.rbacapi.rest;

import java.net.URL;
import java.util.Collection;

public interface LeaderAwareApplication {

  boolean isLeader();

  URL getLeader(String protocol);

  Collection<URL> getNodes(String protocol);
}
