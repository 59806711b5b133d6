/* Stand-in for the broker-side admin client extension (cluster links, broker removal). */
package org.apache.kafka.common.errors;

public class ClusterLinkExistsException extends ApiException {

  public ClusterLinkExistsException(String message) {
    super(message);
  }
}
