/*
 * Signs RS256 JWTs whose issuer and expiry come from the settings and whose subject comes from the
 * caller; configure must run first, as it loads the RSA private key used for signing and the
 * public key that getPublicKey hands out. Keys come from PEM files with the header lines stripped
 * and the Base64 body decoded.
 */
package io.confluent.tokenapi.jwt;

import io.confluent.tokenapi.exceptions.AuthenticationTokenException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.lang.JoseException;

/** Issues RS256 tokens for authenticated users, with the keys and issuer of its settings. */
public class JwtProvider {

  public String issuer;
  private PrivateKey privateKey;
  private PublicKey publicKey;
  private long lifetimeMs;

  /** Reads token.key.path, public.key.path, token.issuer and token.max.lifetime.ms. */
  public void configure(Map<String, ?> configs) {
    // Without token.issuer a fixed default name is used; any value is turned into text with
    // String.valueOf.
    issuer = String.valueOf(configs.containsKey("token.issuer") ? configs.get("token.issuer") : "Confluent");
    // Defaults to 3600000 ms, one hour; a non-numeric value throws NumberFormatException.
    lifetimeMs = Long.parseLong(String.valueOf(
        configs.containsKey("token.max.lifetime.ms") ? configs.get("token.max.lifetime.ms") : 3600000));
    // An absent key path becomes the string "null", so reading fails with UncheckedIOException.
    privateKey = (PrivateKey) readKey(String.valueOf(configs.get("token.key.path")), true);
    publicKey = readPublicKey(String.valueOf(configs.get("public.key.path")));
  }

  public PublicKey getPublicKey() {
    return publicKey;
  }

  public long lifetimeMs() {
    return lifetimeMs;
  }

  public String createToken(String subject) {
    JwtClaims claims = new JwtClaims();
    claims.setIssuer(issuer);
    claims.setSubject(subject);
    claims.setIssuedAtToNow();
    NumericDate expiry = NumericDate.now();
    // Whole seconds only: 3600000 ms adds 3600 s, while 1500 ms adds 1 s.
    expiry.addSeconds(lifetimeMs / 1000);
    claims.setExpirationTime(expiry);
    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload(claims.toJson());
    jws.setKey(privateKey);
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
    try {
      return jws.getCompactSerialization();
    } catch (JoseException e) {
      // Carries a cause, so the exception mapper hands it to the fallback rather than answering
      // 401.
      throw new AuthenticationTokenException("Failed to sign a token for " + subject, e);
    }
  }

  public static PublicKey readPublicKey(String pemPath) {
    return (PublicKey) readKey(pemPath, false);
  }

  /** An RSA key from a PEM file: PKCS#8 for a private key, X.509 for a public one. */
  private static java.security.Key readKey(String pemPath, boolean isPrivate) {
    try {
      // MIME decoding skips the line breaks left inside the PEM body once the BEGIN and END lines
      // are removed.
      byte[] der = Base64.getMimeDecoder().decode(
          Files.readString(Path.of(pemPath)).replaceAll("-----[A-Z ]+-----", ""));
      KeyFactory factory = KeyFactory.getInstance("RSA");
      return isPrivate ? factory.generatePrivate(new PKCS8EncodedKeySpec(der))
          : factory.generatePublic(new X509EncodedKeySpec(der));
    } catch (IOException e) {
      throw new UncheckedIOException("Failed to read key file " + pemPath, e);
    } catch (GeneralSecurityException e) {
      // Key data that RSA can't parse surfaces as IllegalArgumentException naming the file.
      throw new IllegalArgumentException("Not an RSA key: " + pemPath, e);
    }
  }
}
