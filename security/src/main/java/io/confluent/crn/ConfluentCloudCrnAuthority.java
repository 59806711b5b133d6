/*
 * A cloud CRN authority that adds no state or behavior to the server one.
 */
package io.confluent.crn;

public class ConfluentCloudCrnAuthority extends ConfluentServerCrnAuthority {

  public ConfluentCloudCrnAuthority(int cacheSize) {
  }
}
