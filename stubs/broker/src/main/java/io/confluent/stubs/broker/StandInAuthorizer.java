/*
 * Stand-in for the broker's authorizer, which the broker hands to the metadata service app.
 */
package io.confluent.stubs.broker;

import io.confluent.security.authorizer.Authorizer;

public class StandInAuthorizer implements Authorizer {
}
