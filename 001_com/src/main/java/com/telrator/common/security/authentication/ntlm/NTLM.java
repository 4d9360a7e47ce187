package com.telrator.common.security.authentication.ntlm;

/**
 * Makes the security contexts of the NTLM, Kerberos and Negotiate handshakes. Client contexts
 * are NTLMv2, made here. Server contexts need the operating system's security support (Windows
 * SSPI), which checks the client's answer with the domain; this build has no binding to it, so
 * asking for one fails with an SSPIException. Kerberos and Negotiate are then served through
 * JGSS (the "Native" Kerberos setting off).
 */
public final class NTLM {

  private NTLM() {
  }

  /** Prepares the contexts; nothing is needed for the client contexts made here. */
  public static void init() {
  }

  public static IClientContext createClientContext(String user, String domain, String password) throws SSPIException {
    return new NtlmClientContext(user, domain, password);
  }

  public static IServerContext createServerContext() throws SSPIException {
    throw unavailable("NTLM");
  }

  public static IServerContext createKerberosServerContext() throws SSPIException {
    throw unavailable("Kerberos");
  }

  public static IServerContext createNegotiateServerContext() throws SSPIException {
    throw unavailable("Negotiate");
  }

  private static SSPIException unavailable(String scheme) {
    return new SSPIException("Native " + scheme + " authentication needs the Windows security support (SSPI), "
        + "which this server has no binding to");
  }
}
