/*
 * Base for Jetty login services that decide authentication themselves and then wrap the accepted
 * user name in a UserIdentity. Subclasses implement login and call identity to build the result: a
 * Subject holding one principal named after the user, with an empty role list, made by the current
 * identity service. validate accepts any non-null identity, and logout does nothing.
 */
package io.confluent.common.security.jetty;

import java.security.Principal;

import javax.security.auth.Subject;

import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.UserIdentity;

/** A login service whose users, once checked, are identities with no roles. */
public abstract class IdentityLoginService implements LoginService {

  private final String name;
  /**
   * Jetty can replace this through setIdentityService. identity uses whichever service is set at
   * the time of the call.
   */
  private IdentityService identityService = new DefaultIdentityService();

  protected IdentityLoginService(String name) {
    this.name = name;
  }

  protected UserIdentity identity(String user) {
    Principal principal = () -> user;
    Subject subject = new Subject();
    subject.getPrincipals().add(principal);
    return identityService.newUserIdentity(subject, principal, new String[0]);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean validate(UserIdentity user) {
    return user != null;
  }

  @Override
  public IdentityService getIdentityService() {
    return identityService;
  }

  @Override
  public void setIdentityService(IdentityService identityService) {
    this.identityService = identityService;
  }

  @Override
  public void logout(UserIdentity user) {
  }
}
