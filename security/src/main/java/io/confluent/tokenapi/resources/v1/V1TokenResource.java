/*
 * Serves GET /1.0/authenticate: an authenticated caller gets a signed bearer token for its
 * principal name, with its lifetime in seconds.
 */
package io.confluent.tokenapi.resources.v1;

import io.confluent.tokenapi.exceptions.AuthenticationTokenException;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.util.Map;
import java.util.Objects;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

@Path("/1.0/authenticate")
public class V1TokenResource {

  private final JwtProvider jwtProvider;

  public V1TokenResource(JwtProvider jwtProvider) {
    this.jwtProvider = Objects.requireNonNull(jwtProvider);
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Map<String, Object> authenticate(@Context SecurityContext securityContext) {
    if (securityContext.getUserPrincipal() == null) {
      // Thrown without a cause, so its mapper answers 401.
      throw new AuthenticationTokenException("Authentication required to get a token");
    }
    // expires_in is whole seconds, e.g. 3600000 ms gives 3600.
    return Map.of("auth_token", jwtProvider.createToken(securityContext.getUserPrincipal().getName()),
        "token_type", "Bearer", "expires_in", jwtProvider.lifetimeMs() / 1000);
  }
}
