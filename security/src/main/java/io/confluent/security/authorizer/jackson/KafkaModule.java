/*
 * Registers a Jackson serializer and deserializer for KafkaPrincipal, so principals are read and
 * written as plain JSON strings.
 */
package io.confluent.security.authorizer.jackson;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.FromStringDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/** JSON of Kafka types: a principal is its "Type:name" text. */
public class KafkaModule extends SimpleModule {

  public KafkaModule() {
    super("KafkaModule");
    // Writes the principal's toString, such as "User:app1".
    addSerializer(KafkaPrincipal.class, ToStringSerializer.instance);
    addDeserializer(KafkaPrincipal.class, new FromStringDeserializer<>(KafkaPrincipal.class) {
      @Override
      protected KafkaPrincipal _deserialize(String value, DeserializationContext context) {
        // Parses the text back into a principal, e.g. "User:app1" gives type User and name app1.
        return SecurityUtils.parseKafkaPrincipal(value);
      }
    });
  }
}
