/*
 * An empty service type with no state or behavior.
 */
package io.confluent.rbacapi.services;

public class FeatureConfigurationService {
}
