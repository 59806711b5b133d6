/*
 * A class with no fields or methods that the cloud CRN authority extends.
 */
package io.confluent.crn;

public class ConfluentServerCrnAuthority {
}
