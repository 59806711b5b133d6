/* Stand-in, part of the admin client extension in ConfluentAdmin. */
package org.apache.kafka.common.errors;

public class ClusterLinkExistsException extends ApiException {

  public ClusterLinkExistsException(String message) {
    super(message);
  }
}
