package com.telrator.common.security.authentication.ntlm;

/**
 * The server side of a handshake: accept takes each token of the client; until done, getToken
 * gives the answer to send back. Once done, the client's user can be read under impersonation.
 */
public interface IServerContext {

  void accept(byte[] token) throws SSPIException;

  boolean done();

  byte[] getToken();

  String getUserName() throws SSPIException;

  void impersonateClient() throws SSPIException;

  void revertImpersonation() throws SSPIException;

  void dispose() throws SSPIException;
}
