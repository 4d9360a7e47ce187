/*
 * Exception for authentication failures; as a RepositoryException subtype it can be caught
 * separately from other repository errors. Each constructor takes an integer error code plus up to
 * six message arguments.
 */
package com.telrator.server.repository;

import com.telrator.common.ResourceBundleFactory;

/**
 * {@link RepositoryException} raised for authentication-related repository failures.
 */
public class RepositoryAuthException extends RepositoryException {

    public RepositoryAuthException(int errorCode) {
        super(errorCode);
    }

    public RepositoryAuthException(int errorCode, Object arg1) {
        super(errorCode, arg1);
    }

    public RepositoryAuthException(int errorCode, Object arg1, Object arg2) {
        super(errorCode, arg1, arg2);
    }

    public RepositoryAuthException(int errorCode, Object arg1, Object arg2, Object arg3) {
        super(errorCode, arg1, arg2, arg3);
    }

    /**
     * From four arguments upward, the constructors pack them into an Object array in the given
     * order and pass null as the first superclass argument.
     */
    public RepositoryAuthException(int errorCode, Object arg1, Object arg2, Object arg3, Object arg4) {
        super(null, errorCode, new Object[] { arg1, arg2, arg3, arg4 });
    }

    public RepositoryAuthException(int errorCode, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
        super(null, errorCode, new Object[] { arg1, arg2, arg3, arg4, arg5 });
    }

    public RepositoryAuthException(int errorCode, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
        super(null, errorCode, new Object[] { arg1, arg2, arg3, arg4, arg5, arg6 });
    }

    /**
     * Returns the factory from RepositoryResources in place of the one the superclass supplies.
     */
    @Override
    public ResourceBundleFactory getBundleFactory() {
        return RepositoryResources.getBundleParams();
    }
}
