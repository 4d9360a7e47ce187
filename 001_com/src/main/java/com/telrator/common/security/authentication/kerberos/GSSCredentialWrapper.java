/*
 * Wraps a GSSCredential and forwards each interface method to it, so a client's delegated
 * credential can sit among a subject's private credentials as its own type and be found by that
 * type. Equality and hash come from the wrapped credential, so wrappers of equal credentials count
 * as one entry in a credential set. getCredential returns the wrapped object.
 */
package com.telrator.common.security.authentication.kerberos;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A client's delegated credential kept among the private credentials of its subject, where
 * the connections that pass it on to data sources look for a GSSCredential.
 */
public class GSSCredentialWrapper implements GSSCredential {

  /**
   * Must not be null: each forwarded call, equals and hashCode dereference it.
   */
  private final GSSCredential credential;

  public GSSCredentialWrapper(GSSCredential credential) {
    this.credential = credential;
  }

  public GSSCredential getCredential() {
    return credential;
  }

  /**
   * Disposes the wrapped credential itself, so it ends for every other holder too.
   */
  public void dispose() throws GSSException {
    credential.dispose();
  }

  public GSSName getName() throws GSSException {
    return credential.getName();
  }

  public GSSName getName(Oid mech) throws GSSException {
    return credential.getName(mech);
  }

  public int getRemainingLifetime() throws GSSException {
    return credential.getRemainingLifetime();
  }

  public int getRemainingInitLifetime(Oid mech) throws GSSException {
    return credential.getRemainingInitLifetime(mech);
  }

  public int getRemainingAcceptLifetime(Oid mech) throws GSSException {
    return credential.getRemainingAcceptLifetime(mech);
  }

  public int getUsage() throws GSSException {
    return credential.getUsage();
  }

  public int getUsage(Oid mech) throws GSSException {
    return credential.getUsage(mech);
  }

  public Oid[] getMechs() throws GSSException {
    return credential.getMechs();
  }

  /**
   * Changes the wrapped credential, so the added element also shows through getCredential.
   */
  public void add(GSSName name, int initLifetime, int acceptLifetime, Oid mech, int usage) throws GSSException {
    credential.add(name, initLifetime, acceptLifetime, mech, usage);
  }

  @Override
  public boolean equals(Object o) {
    // Only another wrapper can be equal; a bare GSSCredential never equals a wrapper, even its
    // own.
    return o instanceof GSSCredentialWrapper && credential.equals(((GSSCredentialWrapper) o).credential);
  }

  @Override
  public int hashCode() {
    return credential.hashCode();
  }
}
