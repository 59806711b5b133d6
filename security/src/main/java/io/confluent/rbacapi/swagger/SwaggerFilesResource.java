/*
 * Serves the bundled openapi.yaml, found next to this class, as application/yaml on GET
 * /openapi.yaml.
 */
package io.confluent.rbacapi.swagger;

import java.io.InputStream;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("/openapi.yaml")
public class SwaggerFilesResource {

  @GET
  @Produces("application/yaml")
  public InputStream openApi() {
    return SwaggerFilesResource.class.getResourceAsStream("openapi.yaml");
  }
}
