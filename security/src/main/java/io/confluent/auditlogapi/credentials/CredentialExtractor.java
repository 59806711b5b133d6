package io.confluent.auditlogapi.credentials;

public class CredentialExtractor {

  public CredentialExtractor(String advertisedListeners) {
  }
}
