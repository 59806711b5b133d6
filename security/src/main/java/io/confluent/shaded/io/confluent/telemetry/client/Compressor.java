package io.confluent.shaded.io.confluent.telemetry.client;

import java.io.IOException;
import java.io.OutputStream;

public interface Compressor {

  /** Wraps the stream; closing the returned stream finishes the compressed output. */
  OutputStream compress(OutputStream out) throws IOException;

  /** The Content-Encoding header value of this compression. */
  String getHttpHeaderValue();
}
