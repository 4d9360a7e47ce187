/*
 * Reports security failures as checked composite exceptions. Constructors taking a cause or an
 * error code place them in the security domain. Those taking ResourceBundleParams hand the bundle
 * to the superclass and name no domain here.
 */
package com.telrator.common.security;

import com.telrator.common.CompositeException;
import com.telrator.common.ResourceBundleParams;

/**
 * A failure of authentication, authorization or encryption, coded in the security domain.
 */
public class CompositeSecurityException extends CompositeException {

  private static final long serialVersionUID = 1L;

  public static final String DOMAIN = "security";

  public CompositeSecurityException(Throwable cause) {
    // The cause-only superclass constructor takes no domain, so it is set afterwards.
    super(cause);
    setDomain(DOMAIN);
  }

  public CompositeSecurityException(int errorCode, Object... args) {
    super(DOMAIN, errorCode, args);
  }

  public CompositeSecurityException(int errorCode, Object[] args, Throwable cause) {
    super(DOMAIN, errorCode, args, cause);
  }

  public CompositeSecurityException(ResourceBundleParams bundleParams, int errorCode, Object[] args) {
    super(bundleParams, errorCode, args);
  }

  public CompositeSecurityException(ResourceBundleParams bundleParams, int errorCode, Object[] args, Throwable cause) {
    super(bundleParams, errorCode, args, cause);
  }
}
