/*
 * Exception type for license failures. Each constructor delegates to the matching
 * CompositeSecurityException constructor, then sets the domain to LicenseConstants.DOMAIN,
 * "license". Every instance therefore reports the license domain, whether it was built from an
 * error code with parameters, a cause, or resource bundle parameters.
 */
package com.telrator.server.license;

import com.telrator.common.ResourceBundleParams;
import com.telrator.common.security.CompositeSecurityException;

/**
 * CompositeSecurityException for the license domain
 * 
 *
 */
public class CompositeLicenseException extends CompositeSecurityException
{
    public CompositeLicenseException(Throwable cause) {
        super(cause);
        setDomain(LicenseConstants.DOMAIN);
    }

    /**
     * The error code and the varargs values go straight to the superclass; for example,
     * CompositeLicense passes the encrypted license text here.
     */
    public CompositeLicenseException(int errorCode, Object... structureStrings) {
        super(errorCode, structureStrings);
        setDomain(LicenseConstants.DOMAIN);
    }

    public CompositeLicenseException(ResourceBundleParams bundleParams, int errorCode, Object[] parameters) {
        super(bundleParams, errorCode, parameters);
        setDomain(LicenseConstants.DOMAIN);
    }

    public CompositeLicenseException(int errorCode, Object[] parameters, Throwable cause) {
        super(errorCode, parameters, cause);
        setDomain(LicenseConstants.DOMAIN);
    }

    public CompositeLicenseException(ResourceBundleParams bundleParams, int errorCode, Object[] parameters, Throwable cause) {
        super(bundleParams, errorCode, parameters, cause);
        setDomain(LicenseConstants.DOMAIN);
    }
}
