/*
 * Declares the app's config keys on top of RestConfig's base definitions, and parses a map of
 * original values against them.
 */
package io.confluent.rbacapi.app;

import io.confluent.rest.RestConfig;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

public class RbacApiAppConfig extends RestConfig {

  /**
   * Defaults are the CP flavor, the NONE user store, a 30 s idle timeout, a one-hour token
   * lifetime and an empty JSON cluster list. audit.log.config and audit.log.topic.replicas default
   * to null, so they are optional. The path settings default to the empty string.
   */
  private static final ConfigDef CONFIG = baseConfigDef()
      .define("api.flavor", Type.STRING, "CP", Importance.HIGH,
          "CP, CC, CC_V2, CC_V2_TRANSITIONAL, CP_TRANSITIONAL or CC_V2_DP.")
      .define("user.store", Type.STRING, "NONE", Importance.HIGH, "FILE, LDAP or NONE.")
      .define("user.store.file.path", Type.STRING, "", Importance.MEDIUM,
          "Users of the FILE store, in Jetty's HashLoginService format.")
      .define("idle.timeout.ms", Type.LONG, 30000L, Importance.LOW, "Request timeout.")
      .define("openapi.enable", Type.BOOLEAN, false, Importance.LOW, "Serve /openapi.yaml.")
      .define("token.key.path", Type.STRING, "", Importance.MEDIUM,
          "PEM file of the RSA private key that signs tokens.")
      .define("public.key.path", Type.STRING, "", Importance.MEDIUM,
          "PEM file of the RSA public key that tokens are checked with.")
      .define("token.issuer", Type.STRING, "Confluent", Importance.LOW, "Issuer of tokens.")
      .define("token.max.lifetime.ms", Type.LONG, 3600000L, Importance.LOW, "Token lifetime.")
      .define("cluster.registry.clusters", Type.STRING, "[]", Importance.MEDIUM,
          "JSON list of registered clusters: clusterName, scope, hosts.")
      .define("audit.log.config", Type.STRING, null, Importance.MEDIUM,
          "Audit log config JSON: destination_topics with their retention.ms.")
      .define("audit.log.topic.replicas", Type.SHORT, null, Importance.LOW,
          "Replication factor of created audit log topics.");

  /**
   * ConfigDef parses each value to its declared type, so idle.timeout.ms=abc makes construction
   * fail with a ConfigException. No validators are defined, so a string such as api.flavor is
   * accepted as given.
   */
  public RbacApiAppConfig(Map<?, ?> originals) {
    super(CONFIG, originals);
  }
}
