package io.confluent.rbacapi.services;

/** Per-request feature settings of the cloud resources. */
public class FeatureConfigurationService {
}
