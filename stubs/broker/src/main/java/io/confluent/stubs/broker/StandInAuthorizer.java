/*
 * Stand-in for the broker's authorizer, which the broker hands to the metadata service app. It
 * allows on a Kafka cluster the principals that broker.stub.allowed.<cluster id> lists.
 */
package io.confluent.stubs.broker;

import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.Scope;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

public class StandInAuthorizer implements Authorizer {

  private final Map<String, String> settings;

  public StandInAuthorizer(Map<String, String> settings) {
    this.settings = settings;
  }

  @Override
  public boolean authorize(KafkaPrincipal principal, Scope scope) {
    String allowed = settings.get("broker.stub.allowed." + scope.clusters().get("kafka-cluster"));
    return allowed != null && List.of(allowed.split(",")).contains(principal.toString());
  }
}
