/* Stand-in for the settings of the REST application framework (see Application). */
package io.confluent.rest;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

public class RestConfig extends AbstractConfig {

  public static final String LISTENERS_CONFIG = "listeners";
  public static final String AUTHENTICATION_METHOD_CONFIG = "authentication.method";
  public static final String AUTHENTICATION_METHOD_NONE = "NONE";
  public static final String AUTHENTICATION_REALM_CONFIG = "authentication.realm";
  public static final String AUTHENTICATION_ROLES_CONFIG = "authentication.roles";
  public static final List<String> AUTHENTICATION_ROLES_DEFAULT = List.of("*");
  public static final String AUTHENTICATION_SKIP_PATHS = "authentication.skip.paths";
  public static final String WEBSOCKET_PATH_PREFIX_CONFIG = "websocket.path.prefix";
  public static final String ACCESS_CONTROL_ALLOW_ORIGIN_CONFIG = "access.control.allow.origin";
  public static final String SSL_KEYSTORE_LOCATION_CONFIG = "ssl.keystore.location";
  public static final String SSL_KEYSTORE_PASSWORD_CONFIG = "ssl.keystore.password";
  public static final String SSL_KEY_PASSWORD_CONFIG = "ssl.key.password";
  public static final String SSL_TRUSTSTORE_LOCATION_CONFIG = "ssl.truststore.location";
  public static final String SSL_TRUSTSTORE_PASSWORD_CONFIG = "ssl.truststore.password";

  /**
   * Defines far fewer keys than rest-utils' base definition, so reading any other key through
   * AbstractConfig throws ConfigException.
   */
  public static ConfigDef baseConfigDef() {
    return new ConfigDef()
        .define(LISTENERS_CONFIG, Type.LIST, "http://0.0.0.0:8090", Importance.HIGH,
            "The first listener is served: http or https://host:port.")
        .define(AUTHENTICATION_METHOD_CONFIG, Type.STRING, AUTHENTICATION_METHOD_NONE,
            Importance.HIGH, "NONE, BASIC or BEARER.")
        .define(AUTHENTICATION_REALM_CONFIG, Type.STRING, "", Importance.LOW, "Realm.")
        .define(AUTHENTICATION_ROLES_CONFIG, Type.LIST, AUTHENTICATION_ROLES_DEFAULT,
            Importance.LOW, "Roles allowed; * for any authenticated user.")
        .define(AUTHENTICATION_SKIP_PATHS, Type.LIST, "", Importance.LOW,
            "Paths that need no authentication.")
        .define(WEBSOCKET_PATH_PREFIX_CONFIG, Type.STRING, "/ws", Importance.LOW, "Websockets.")
        .define(ACCESS_CONTROL_ALLOW_ORIGIN_CONFIG, Type.STRING, "", Importance.LOW,
            "Allowed CORS origins; empty turns CORS off.")
        .define(SSL_KEYSTORE_LOCATION_CONFIG, Type.STRING, "", Importance.LOW, "Key store.")
        .define(SSL_KEYSTORE_PASSWORD_CONFIG, Type.PASSWORD, "", Importance.LOW, "Its password.")
        .define(SSL_KEY_PASSWORD_CONFIG, Type.PASSWORD, "", Importance.LOW, "The key's password.")
        .define(SSL_TRUSTSTORE_LOCATION_CONFIG, Type.STRING, "", Importance.LOW, "Trust store.")
        .define(SSL_TRUSTSTORE_PASSWORD_CONFIG, Type.PASSWORD, "", Importance.LOW, "Its password.");
  }

  public RestConfig(ConfigDef definition, Map<?, ?> originals) {
    super(definition, originals);
  }
}
