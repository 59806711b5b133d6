/*
 * Compresses an output stream and names its HTTP header value.
 */
package io.confluent.shaded.io.confluent.telemetry.client;

import java.io.IOException;
import java.io.OutputStream;

public interface Compressor {

  OutputStream compress(OutputStream out) throws IOException;

  String getHttpHeaderValue();
}
