/*
 * Validates signed tokens with jose4j and returns their subject. The constructor builds one
 * JwtConsumer that requires an expiration time and a subject, the expected issuer, RS256
 * signatures only, and a signing key among the given public keys. The audience check is on only
 * for a non-empty audience. authenticate runs a token through the consumer and turns any rejection
 * into null.
 */
package io.confluent.kafka.clients.plugins.auth.jwt;

import io.confluent.tokenapi.jwt.JwtProvider;

import java.security.PublicKey;
import java.util.List;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwa.AlgorithmConstraints.ConstraintType;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.JwksVerificationKeyResolver;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.lang.JoseException;

/** Checks RS256 tokens: signed by one of the keys, from the issuer, unexpired. */
public class JwtAuthenticator {

  private final JwtConsumer consumer;

  public JwtAuthenticator(JwtAuthenticatorConfig config) {
    // Reads one PEM public key from the configured path. It passes an empty audience, so tokens
    // are not checked for audience.
    this(config.getString(JwtAuthenticatorConfig.ISSUER_CONFIG),
        List.of(JwtProvider.readPublicKey(
            config.getString(JwtAuthenticatorConfig.PUBLIC_KEY_PATH_CONFIG))), "");
  }

  /** An empty audience accepts tokens for any audience. */
  public JwtAuthenticator(String issuer, List<PublicKey> publicKeys, String audience) {
    JwtConsumerBuilder builder = new JwtConsumerBuilder()
        .setRequireExpirationTime()
        .setRequireSubject()
        .setExpectedIssuer(issuer)
        .setJwsAlgorithmConstraints(
            new AlgorithmConstraints(ConstraintType.PERMIT, AlgorithmIdentifiers.RSA_USING_SHA256))
        .setVerificationKeyResolver(new JwksVerificationKeyResolver(publicKeys.stream()
            .map(key -> {
              try {
                return JsonWebKey.Factory.newJwk(key);
              } catch (JoseException e) {
                throw new IllegalArgumentException(e);
              }
            }).collect(java.util.stream.Collectors.toList())));
    // audience must not be null, since isEmpty on null throws a NullPointerException.
    if (audience.isEmpty()) {
      builder.setSkipDefaultAudienceValidation();
    } else {
      builder.setExpectedAudience(audience);
    }
    this.consumer = builder.build();
  }

  /** The token's subject, or null when the token is not valid. */
  public String authenticate(String token) {
    try {
      // Rejects a bad signature, a wrong issuer or algorithm, a missing or past expiry, and a
      // missing subject.
      return consumer.processToClaims(token).getSubject();
    } catch (InvalidJwtException | org.jose4j.jwt.MalformedClaimException e) {
      return null;
    }
  }
}
