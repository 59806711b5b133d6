package io.confluent.crn;

/** The CRN authority of resource names on a self-managed platform. */
public class ConfluentServerCrnAuthority {
}
