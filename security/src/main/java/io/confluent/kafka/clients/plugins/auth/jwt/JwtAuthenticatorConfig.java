/*
 * Defines the token checker's two settings: the public key path, which has no default and so is
 * required, and the issuer, which defaults to "Confluent". The false argument passed to the
 * superclass turns off logging of the parsed values.
 */
package io.confluent.kafka.clients.plugins.auth.jwt;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

/** Where the token checker finds the signers' public key, and the issuer it expects. */
public class JwtAuthenticatorConfig extends AbstractConfig {

  public static final String PUBLIC_KEY_PATH_CONFIG = "public.key.path";
  public static final String ISSUER_CONFIG = "token.issuer";

  private static final ConfigDef CONFIG = new ConfigDef()
      .define(PUBLIC_KEY_PATH_CONFIG, Type.STRING, Importance.HIGH, "PEM file of the public key.")
      .define(ISSUER_CONFIG, Type.STRING, "Confluent", Importance.LOW, "Expected issuer.");

  public JwtAuthenticatorConfig(Map<?, ?> originals) {
    super(CONFIG, originals, false);
  }
}
