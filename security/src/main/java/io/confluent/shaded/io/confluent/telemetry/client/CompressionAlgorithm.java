/*
 * Lists the supported body compressions; each supplies a fresh compressor pairing a wrapping
 * stream with its HTTP header value.
 */
package io.confluent.shaded.io.confluent.telemetry.client;

import com.github.luben.zstd.ZstdOutputStream;

import java.io.OutputStream;

public enum CompressionAlgorithm {
  ZSTD {
    @Override
    public Compressor createCompressor() {
      return new Compressor() {
        @Override
        public OutputStream compress(OutputStream out) throws java.io.IOException {
          // Bytes written to the returned stream reach out compressed with zstd.
          return new ZstdOutputStream(out);
        }

        @Override
        public String getHttpHeaderValue() {
          return "zstd";
        }
      };
    }
  };

  public abstract Compressor createCompressor();
}
