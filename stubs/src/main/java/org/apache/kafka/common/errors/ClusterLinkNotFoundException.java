/* Stand-in for the broker-side admin client extension (cluster links, broker removal). */
package org.apache.kafka.common.errors;

public class ClusterLinkNotFoundException extends ApiException {

  public ClusterLinkNotFoundException(String message) {
    super(message);
  }
}
