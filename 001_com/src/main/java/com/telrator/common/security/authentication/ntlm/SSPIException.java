package com.telrator.common.security.authentication.ntlm;

/**
 * A failure of an NTLM, Kerberos or Negotiate security context.
 */
public class SSPIException extends Exception {

  private static final long serialVersionUID = 1L;

  public SSPIException(String message) {
    super(message);
  }

  public SSPIException(String message, Throwable cause) {
    super(message, cause);
  }
}
