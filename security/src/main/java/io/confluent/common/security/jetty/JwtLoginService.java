/*
 * Login service that ignores the user name, treats the credentials' string form as a token, and
 * logs in the token's subject.
 */
package io.confluent.common.security.jetty;

import io.confluent.kafka.clients.plugins.auth.jwt.JwtAuthenticator;

import java.security.PublicKey;
import java.util.List;

import javax.servlet.ServletRequest;

import org.eclipse.jetty.server.UserIdentity;

/** Logs in the subject of a valid token. */
public class JwtLoginService extends IdentityLoginService {

  private final JwtAuthenticator authenticator;

  public JwtLoginService(String realm, String issuer, List<PublicKey> publicKeys, String audience) {
    this(realm, new JwtAuthenticator(issuer, publicKeys, audience));
  }

  public JwtLoginService(String realm, JwtAuthenticator authenticator) {
    super(realm);
    this.authenticator = authenticator;
  }

  @Override
  public UserIdentity login(String username, Object credentials, ServletRequest request) {
    // String.valueOf turns null credentials into the text "null", which is then rejected as a
    // token rather than throwing.
    String subject = authenticator.authenticate(String.valueOf(credentials));
    // A rejected token gives null, so callers can try another login method.
    return subject == null ? null : identity(subject);
  }
}
