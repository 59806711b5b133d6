/*
 * GET /1.0/features returns the MdsFeatures object given at construction as JSON, the same
 * instance on every call.
 */
package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.services.MdsFeatures;

import java.util.Objects;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/1.0/features")
@Produces(MediaType.APPLICATION_JSON)
public class V1FeaturesResource {

  private final MdsFeatures mdsFeatures;

  public V1FeaturesResource(MdsFeatures mdsFeatures) {
    this.mdsFeatures = Objects.requireNonNull(mdsFeatures);
  }

  @GET
  public MdsFeatures features() {
    return mdsFeatures;
  }
}
