/*
 * Jetty login service that checks a name and password. It hands a NameCallback and a
 * PlainAuthenticateCallback to a Kafka AuthenticateCallbackHandler, then reads back whether the
 * password callback was marked authenticated.
 */
package io.confluent.rbacapi.login;

import io.confluent.common.security.jetty.IdentityLoginService;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.servlet.ServletRequest;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;
import org.eclipse.jetty.server.UserIdentity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Checks user names and passwords through the broker's callback handler (LDAP on a broker). */
public class MdsLoginService extends IdentityLoginService {

  private static final Logger log = LoggerFactory.getLogger(MdsLoginService.class);

  private final AuthenticateCallbackHandler callbackHandler;

  public MdsLoginService(String realm, AuthenticateCallbackHandler callbackHandler) {
    super(realm);
    this.callbackHandler = callbackHandler;
  }

  @Override
  public UserIdentity login(String username, Object credentials, ServletRequest request) {
    PlainAuthenticateCallback password =
        new PlainAuthenticateCallback(String.valueOf(credentials).toCharArray());
    try {
      callbackHandler.handle(new Callback[] {new NameCallback("username", username), password});
    } catch (Exception e) {
      log.debug("Authentication of {} failed", username, e);
      return null;
    }
    // On success, the inherited identity method turns the name into a Jetty identity.
    return password.authenticated() ? identity(username) : null;
  }
}
