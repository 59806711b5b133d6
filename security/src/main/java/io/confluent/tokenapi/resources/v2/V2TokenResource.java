/*
 * Serves the same token endpoint under /v2alpha1/authenticate, reusing the parent's authenticate
 * method unchanged.
 */
package io.confluent.tokenapi.resources.v2;

import io.confluent.tokenapi.jwt.JwtProvider;
import io.confluent.tokenapi.resources.v1.V1TokenResource;

import javax.ws.rs.Path;

@Path("/v2alpha1/authenticate")
public class V2TokenResource extends V1TokenResource {

  public V2TokenResource(JwtProvider jwtProvider) {
    super(jwtProvider);
  }
}
