package io.confluent.examples;

import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.stubs.broker.StandInAuthStore;
import io.confluent.stubs.broker.StandInAuthorizer;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.login.AppConfigurationEntry;

import org.apache.kafka.clients.admin.InMemoryConfluentAdmin;
import org.apache.kafka.common.security.plain.PlainLoginModule;
import org.apache.kafka.common.security.plain.internals.PlainServerCallbackHandler;

public class RbacApiLauncher {

  public static void main(String[] args) throws Exception {
    Properties properties = new Properties();
    try (Reader reader = new FileReader(args[0])) {
      properties.load(reader);
    }
    Map<String, String> settings = new HashMap<>();
    properties.stringPropertyNames().forEach(key -> settings.put(key, properties.getProperty(key)));
    RbacApiApplication app = build(settings);
    app.start();
    app.join();
  }

  public static RbacApiApplication build(Map<String, String> settings) {
    Map<String, String> options = new HashMap<>();
    for (String user : settings.getOrDefault("plain.users", "").split(",")) {
      if (user.contains(":")) {
        options.put("user_" + user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
      }
    }
    PlainServerCallbackHandler callbackHandler = new PlainServerCallbackHandler();
    callbackHandler.configure(Map.of(), "PLAIN", List.of(new AppConfigurationEntry(
        PlainLoginModule.class.getName(), AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
        options)));
    String metadataClusterId = settings.get("metadata.cluster.id");
    RbacApiApplication app = new RbacApiApplication(
        new RbacApiAppConfig(settings),
        new StandInAuthorizer(settings),
        new StandInAuthStore(settings),
        new JwtProvider(),
        callbackHandler,
        metadataClusterId,
        new InMemoryConfluentAdmin(metadataClusterId == null ? "none" : metadataClusterId, 1));
    app.configure(settings);
    return app;
  }
}
