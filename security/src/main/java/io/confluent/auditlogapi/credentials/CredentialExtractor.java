package io.confluent.auditlogapi.credentials;

/** Finds the caller's credentials for the advertised listeners. */
public class CredentialExtractor {

  private final String advertisedListeners;

  public CredentialExtractor(String advertisedListeners) {
    this.advertisedListeners = advertisedListeners;
  }
}
