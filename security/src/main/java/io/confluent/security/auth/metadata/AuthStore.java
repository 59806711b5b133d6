package io.confluent.security.auth.metadata;

import java.net.URL;
import java.util.Collection;

/** The broker's security metadata store, with the nodes that serve it and their leader. */
public interface AuthStore {

  AuthCache authCache();

  boolean isMasterWriter();

  URL masterWriterUrl(String protocol);

  Collection<URL> activeNodeUrls(String protocol);
}
