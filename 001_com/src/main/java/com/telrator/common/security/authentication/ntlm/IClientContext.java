package com.telrator.common.security.authentication.ntlm;

/**
 * The client side of an NTLM handshake: getToken gives the message to send, handshake takes the
 * server's challenge and makes the answer.
 */
public interface IClientContext {

  byte[] getToken();

  void handshake(byte[] serverToken) throws SSPIException;

  /** Traces the current token under the label. */
  void hexDump(String label);
}
