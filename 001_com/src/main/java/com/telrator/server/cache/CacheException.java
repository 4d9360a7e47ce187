package com.telrator.server.cache;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.ResourceBundleFactory;

/**
 * Every constructor tags the error with the "cache" group. The optional args are passed on in
 * order as one array, and the cause, when given, is passed alongside.
 */
public class CacheException extends CompositeRuntimeException
{

    public CacheException(final int errorCode)
    {
        // An empty array is passed rather than null, so a code with no arguments still gets an
        // argument list.
        super("cache", errorCode, new Object[0]);
    }

    /**
     * Constructor
     * @param errorCode
     * @param arg0
     */
    public CacheException(final int errorCode, final Object arg0)
    {
        super("cache", errorCode, new Object[]{arg0});
    }

    /**
     * Constructor
     * @param errorCode
     * @param arg0
     * @param arg1
     */
    public CacheException(final int errorCode, final Object arg0, final Object arg1)
    {
        super("cache", errorCode, new Object[]{arg0, arg1});
    }


    /**
     * Constructor
     * @param errorCode
     * @param arg0
     * @param arg1
     * @param arg2
     */
    public CacheException(final int errorCode, final Object arg0, final Object arg1, final Object arg2)
    {
        super("cache", errorCode, new Object[]{arg0, arg1, arg2});
    }

    /**
     * Construct an exception.
     * @param errorCode
     * @param arg0
     * @param arg1
     * @param arg2
     * @param arg3
     */
    public CacheException(final int errorCode, final Object arg0, final Object arg1, final Object arg2, final Object arg3)
    {
        super("cache", errorCode, new Object[]{arg0, arg1, arg2, arg3});
    }

    /**
     * Construct an exception.
     * @param cause
     * @param errorCode
     */
    public CacheException(final Throwable cause, final int errorCode)
    {
        super("cache", cause, errorCode, new Object[0]);
    }

    /**
     * Construct an exception.
     * @param cause
     * @param errorCode
     * @param arg0
     */
    public CacheException(final Throwable cause, final int errorCode, final Object arg0)
    {
        super("cache", cause, errorCode, new Object[]{arg0});
    }

    /**
     * Construct an exception.
     * @param cause
     * @param errorCode
     * @param arg0
     * @param arg1
     */
    public CacheException(final Throwable cause, final int errorCode, final Object arg0, final Object arg1)
    {
        super("cache", cause, errorCode, new Object[]{arg0, arg1});
    }

    /**
     * Construct an exception.
     * @param cause
     * @param errorCode
     * @param arg0
     * @param arg1
     * @param arg2
     */
    public CacheException(final Throwable cause, final int errorCode, final Object arg0, final Object arg1, final Object arg2)
    {
        super("cache", cause, errorCode, new Object[]{arg0, arg1, arg2});
    }

    /**
     * Construct an exception.
     * @param cause
     * @param errorCode
     * @param arg0
     * @param arg1
     * @param arg2
     * @param arg3
     */
    public CacheException(final Throwable cause, final int errorCode, final Object arg0, final Object arg1, final Object arg2, final Object arg3)
    {
        super("cache", cause, errorCode, new Object[]{arg0, arg1, arg2, arg3});
    }

    /**
     * Construct an exception.
     * @param cause
     */
    public CacheException(final Throwable cause)
    {
        // This form passes only the cause, with no error code or arguments.
        super("cache", cause);
    }

    /**
     * Provide a bundle factory for parameterized resource bundles.
     */
    public ResourceBundleFactory getBundleFactory()
    {
        // Messages for this exception resolve through CacheResources rather than a shared bundle.
        return CacheResources.getBundleParams();
    }
}
