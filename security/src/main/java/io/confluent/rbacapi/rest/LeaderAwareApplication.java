package io.confluent.rbacapi.rest;

import java.net.URL;
import java.util.Collection;

/** An application served by several nodes, of which the leader serves writes. */
public interface LeaderAwareApplication {

  boolean isLeader();

  URL getLeader(String protocol);

  Collection<URL> getNodes(String protocol);
}
