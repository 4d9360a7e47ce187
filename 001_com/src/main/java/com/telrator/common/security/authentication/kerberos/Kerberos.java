package com.telrator.common.security.authentication.kerberos;

import com.sun.security.auth.module.Krb5LoginModule;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

/**
 * Logs a subject in to Kerberos with the JDK's Krb5LoginModule: from a key tab, the ticket
 * cache, or the user name and password of the options.
 */
public class Kerberos {

  private final Subject subject;
  private final KerberosOptions options;

  public Kerberos(Subject subject, KerberosOptions options) {
    this.subject = subject;
    this.options = options;
  }

  /** Logs in and adds the principal and its tickets (and keys) to the subject. */
  public void login() throws LoginException {
    Map<String, Object> sharedState = new HashMap<String, Object>();
    if (options.getUserName() != null)
      sharedState.put("javax.security.auth.login.name", options.getUserName());
    if (options.getPassword() != null)
      sharedState.put("javax.security.auth.login.password", options.getPassword().toCharArray());
    Krb5LoginModule module = new Krb5LoginModule();
    module.initialize(subject, null, sharedState, options.toLoginModuleOptions());
    if (!module.login())
      throw new LoginException("Kerberos login of " + options.getPrincipal() + " failed");
    if (!module.commit())
      throw new LoginException("Kerberos login of " + options.getPrincipal() + " could not be committed");
  }
}
