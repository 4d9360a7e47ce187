/*
 * Checked exception carrying an error code and message arguments, built in the data domain unless
 * a constructor is given its own domain string. Constructors without arguments pass an empty
 * array, those with only a cause pass null arguments, and the cause-only form uses code -1. Forms
 * that take a ResourceBundleFactory set it after the superclass is built.
 */
package com.telrator.cdms.datasource;

import com.telrator.common.CompositeException;
import com.telrator.common.ResourceBundleFactory;

public class IafException extends CompositeException {
    public static final String DOMAIN = "data";

    public IafException(int errCode) {
        super(DOMAIN, errCode, new Object[0]);
    }

    public IafException(int errCode, Object [] args) {
        super(DOMAIN, errCode, args);
    }

    public IafException(int errCode, Object [] args, ResourceBundleFactory bundleFactory) {
        super(DOMAIN, errCode, args);
        setBundleFactory(bundleFactory);
    }

    public IafException(Throwable cause) {
        super(DOMAIN, -1, null, cause);
    }

    public IafException(int errCode, Throwable cause) {
        super(DOMAIN, errCode, null, cause);
    }

    public IafException(int errCode, Object [] args, Throwable cause) {
        super(DOMAIN, errCode, args, cause);
    }

    public IafException(int errCode, Object [] args, Throwable cause, ResourceBundleFactory bundleFactory) {
        super(DOMAIN, errCode, args, cause);
        setBundleFactory(bundleFactory);
    }

    /**
     * These forms replace DOMAIN with the caller's domain string as given.
     */
    public IafException(String domain, int errCode) {
        super(domain, errCode, new Object[0]);
    }

    public IafException(String domain, int errCode, Object [] args) {
        super(domain, errCode, args);
    }

    public IafException(String domain, int errCode, Throwable cause) {
        super(domain, errCode, null, cause);
    }

    public IafException(String domain, int errCode, Object [] args, Throwable cause) {
        super(domain, errCode, args, cause);
    }

}
