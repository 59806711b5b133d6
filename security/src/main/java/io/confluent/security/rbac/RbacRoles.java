/*
 * Holds role definitions by name, read from JSON, with a loader for a policy file bundled beside
 * this class.
 */
package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RbacRoles {

  /**
   * Insertion order keeps roles() in the order the JSON lists them.
   */
  private final Map<String, Role> roles = new LinkedHashMap<>();

  @JsonCreator
  public RbacRoles(@JsonProperty("roles") List<Role> roles) {
    // A repeated name replaces the earlier role but keeps its first position.
    roles.forEach(role -> this.roles.put(role.name(), role));
  }

  public static RbacRoles loadDefaultPolicy(boolean isConfluentCloud) {
    String file = isConfluentCloud ? "cloud_rbac_roles.json" : "default_rbac_roles.json";
    // A relative name, so it is resolved in this class's package.
    try (InputStream in = RbacRoles.class.getResourceAsStream(file)) {
      return new ObjectMapper().readValue(in, RbacRoles.class);
    } catch (IOException e) {
      // Read and parse failures surface as UncheckedIOException carrying the file name.
      throw new UncheckedIOException("Failed to load role policy " + file, e);
    }
  }

  /**
   * Null for an unknown name.
   */
  public Role role(String name) {
    return roles.get(name);
  }

  public Collection<Role> roles() {
    return roles.values();
  }
}
