/*
 * Combines the token login service with a fallback login service. login tries the credentials as a
 * token first and falls back only when that fails and a user name is present. The fallback is
 * added as a managed bean, so starting and stopping this container starts and stops it too. An
 * identity service set here goes to both services, while the name and identity service are read
 * from the token service.
 */
package io.confluent.common.security.jetty;

import javax.servlet.ServletRequest;

import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.util.component.ContainerLifeCycle;

/** Checks credentials as a token first, then with the user store, which it starts and stops. */
public class JwtWithFallbackLoginService extends ContainerLifeCycle implements LoginService {

  private final JwtLoginService jwtLoginService;
  private final LoginService fallback;

  public JwtWithFallbackLoginService(JwtLoginService jwtLoginService, LoginService fallback) {
    this.jwtLoginService = jwtLoginService;
    this.fallback = fallback;
    addBean(fallback);
  }

  @Override
  public UserIdentity login(String username, Object credentials, ServletRequest request) {
    UserIdentity user = jwtLoginService.login(username, credentials, request);
    // A null user name, which the bearer path passes, means a failed token is not retried against
    // the fallback.
    return user != null || username == null ? user : fallback.login(username, credentials, request);
  }

  @Override
  public String getName() {
    return jwtLoginService.getName();
  }

  @Override
  public boolean validate(UserIdentity user) {
    return jwtLoginService.validate(user) || fallback.validate(user);
  }

  @Override
  public IdentityService getIdentityService() {
    return jwtLoginService.getIdentityService();
  }

  @Override
  public void setIdentityService(IdentityService identityService) {
    jwtLoginService.setIdentityService(identityService);
    // Set on both services so that identities from either login path come from the same identity
    // service.
    fallback.setIdentityService(identityService);
  }

  @Override
  public void logout(UserIdentity user) {
  }
}
