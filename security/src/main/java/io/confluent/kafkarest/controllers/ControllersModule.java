package io.confluent.kafkarest.controllers;

import javax.inject.Singleton;

import org.glassfish.hk2.utilities.binding.AbstractBinder;

/**
 * Hands out the managers of this package. The host binds the ConfluentAdmin they work through.
 */
public final class ControllersModule extends AbstractBinder {

  @Override
  protected void configure() {
    bind(ClusterManagerImpl.class).to(ClusterManager.class).in(Singleton.class);
    bind(LinkManagerImpl.class).to(LinkManager.class).in(Singleton.class);
    bind(ExtensionsBrokerManagerImpl.class).to(ExtensionsBrokerManager.class).in(Singleton.class);
  }
}
