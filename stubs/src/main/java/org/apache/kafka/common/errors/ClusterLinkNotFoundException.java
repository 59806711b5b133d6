/* Stand-in, part of the admin client extension in ConfluentAdmin. */
package org.apache.kafka.common.errors;

public class ClusterLinkNotFoundException extends ApiException {

  public ClusterLinkNotFoundException(String message) {
    super(message);
  }
}
