package io.confluent.crn;

/** The CRN authority of cloud resource names. */
public class ConfluentCloudCrnAuthority extends ConfluentServerCrnAuthority {

  private final int cacheSize;

  public ConfluentCloudCrnAuthority(int cacheSize) {
    this.cacheSize = cacheSize;
  }
}
