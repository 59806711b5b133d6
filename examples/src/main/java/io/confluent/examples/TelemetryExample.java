package io.confluent.examples;

import io.confluent.shaded.com.google.protobuf.StringValue;
import io.confluent.shaded.io.confluent.telemetry.client.Credentials;
import io.confluent.shaded.io.confluent.telemetry.client.TelemetryHttpClient;
import io.confluent.stubs.TelemetryCollector;

public class TelemetryExample {

  public static void main(String[] args) throws Exception {
    try (TelemetryCollector collector = new TelemetryCollector("telemetry", "secret");
         TelemetryHttpClient<StringValue, StringValue> client =
             new TelemetryHttpClient.Builder<StringValue>()
                 .setBaseUrl(collector.uri())
                 .setCredentialsSupplier(() -> new Credentials("telemetry", "secret"))
                 .setResponseDeserializer(body -> {
                   try {
                     return StringValue.parseFrom(body);
                   } catch (Exception e) {
                     throw new IllegalStateException(e);
                   }
                 })
                 .setRetryDelay(1)
                 .build()) {
      collector.failNext(1);
      for (String payload : new String[] {"cpu.load=0.42", "memory.used=1024"}) {
        System.out.println(payload + " -> "
            + client.submit(StringValue.of(payload)).blockingGet().getBody().getValue());
      }
    }
  }
}
