/*
 * Wraps an X509TrustManager: each check first logs the chain and then passes it unchanged to the
 * wrapped manager, whose CertificateException reaches the caller, so every trust decision is the
 * wrapped manager's.
 */
package com.telrator.common.net;

import com.telrator.common.logging.Logger;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that decides as the one it wraps and logs, at debug level, the certificates it
 * is asked to trust.
 */
public class AuthSSLX509TrustManager implements X509TrustManager {

  private static final Logger logger = Logger.getLogger(AuthSSLX509TrustManager.class);

  private final X509TrustManager defaultTrustManager;

  public AuthSSLX509TrustManager(X509TrustManager defaultTrustManager) {
    // Rejecting null here is what lets each method below call the wrapped manager without a check.
    if (defaultTrustManager == null) {
      throw new IllegalArgumentException("Trust manager may not be null");
    }
    this.defaultTrustManager = defaultTrustManager;
  }

  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    log("client", chain);
    defaultTrustManager.checkClientTrusted(chain, authType);
  }

  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    log("server", chain);
    defaultTrustManager.checkServerTrusted(chain, authType);
  }

  public X509Certificate[] getAcceptedIssuers() {
    return defaultTrustManager.getAcceptedIssuers();
  }

  private void log(String side, X509Certificate[] chain) {
    // Checking the level first means no messages are built when debug is off; a null chain is
    // skipped here but still passed to the wrapped manager.
    if (logger.isDebug() && chain != null) {
      for (int i = 0; i < chain.length; i++) {
        X509Certificate c = chain[i];
        // Certificates are numbered from 1 in chain order, so the first in the array is logged as
        // certificate 1.
        logger.debug("Checking " + side + " certificate " + (i + 1) + ": subject " + c.getSubjectDN() + ", issuer "
            + c.getIssuerDN() + ", valid " + c.getNotBefore() + " to " + c.getNotAfter());
      }
    }
  }
}
