package com.telrator.common.security.authentication.kerberos;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * Makes the GSS contexts that accept the tokens clients send, for a logged in service subject.
 */
public class JGSSContextFactory {

  private JGSSContextFactory() {
  }

  /** A context accepting tokens of the mechanism, with the service's credentials of the subject. */
  public static GSSContext createServerContext(Subject subject, final Oid mechanism) throws GSSException {
    try {
      return Subject.doAs(subject, new PrivilegedExceptionAction<GSSContext>() {
        public GSSContext run() throws GSSException {
          GSSManager manager = GSSManager.getInstance();
          GSSCredential cred = manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME, mechanism,
              GSSCredential.ACCEPT_ONLY);
          return manager.createContext(cred);
        }
      });
    } catch (PrivilegedActionException e) {
      throw (GSSException) e.getException();
    }
  }
}
