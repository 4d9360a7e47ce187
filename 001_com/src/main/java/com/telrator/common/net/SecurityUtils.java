package com.telrator.common.net;

import org.apache.commons.httpclient.auth.AuthPolicy;

/**
 * Installs the server's own HTTP authentication schemes (NTLMv2 and Negotiate/Kerberos) in the
 * HTTP client, which makes an instance of the class for each challenge.
 */
public class SecurityUtils {

  public static final String NEGOTIATE = "Negotiate";

  public static void setNtlm2SchemeClass(Class schemeClass) {
    AuthPolicy.registerAuthScheme(AuthPolicy.NTLM, schemeClass);
  }

  public static void setNegotiateSchemeClass(Class schemeClass) {
    AuthPolicy.registerAuthScheme(NEGOTIATE, schemeClass);
  }

}
