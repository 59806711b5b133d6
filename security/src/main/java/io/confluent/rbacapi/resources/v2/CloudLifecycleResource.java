/*
 * Resource class built from the SecurityMetadataAuthorizer, a CloudLifecycleService, a cloud CRN
 * authority and an ObjectMapper.
 */
package io.confluent.rbacapi.resources.v2;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.cloud.lifecycle.CloudLifecycleService;
import io.confluent.crn.ConfluentCloudCrnAuthority;
import io.confluent.rbacapi.authorizer.SecurityMetadataAuthorizer;

public class CloudLifecycleResource {

  public CloudLifecycleResource(SecurityMetadataAuthorizer metadataAuthorizer,
      CloudLifecycleService cloudLifecycleService, ConfluentCloudCrnAuthority crnAuthority,
      ObjectMapper objectMapper) {
  }
}
