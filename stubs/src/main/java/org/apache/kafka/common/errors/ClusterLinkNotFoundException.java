/*
 * Stand-in for the broker-side admin client extension (cluster links and broker removal), which
 * ships with the broker and can't be had here.
 */
package org.apache.kafka.common.errors;

public class ClusterLinkNotFoundException extends ApiException {

  public ClusterLinkNotFoundException(String message) {
    super(message);
  }
}
