/*
 * Every public constructor funnels into one private constructor. It fixes the module name
 * "discovery", looks up that module's resource bundle factory, and hands cause, error code and
 * parameters to CompositeRuntimeException.
 */
package com.lanlelix.discovery.ex;

import com.telrator.common.CompositeRuntimeException;
import com.lanlelix.discovery.logging.DiscoveryLogger;

/**
 * Discovery specific exception subclass of RuntimeException.  This class includes support for resource bundles and error codes using
 * a similar mechanism as Loggers do.
 */
public class DiscoveryRuntimeException
        extends CompositeRuntimeException
{
    private DiscoveryRuntimeException(String modulename, Throwable cause, int errorcode, Object... params)
    {
        super(DiscoveryLogger.getResourceBundleFactory(modulename), modulename, cause, errorcode, params);
    }


    public DiscoveryRuntimeException(int errorcode, Object... params)
    {
        this("discovery", null, errorcode, params);
    }


    public DiscoveryRuntimeException()
    {
        this("discovery", null, -1);
    }


    /**
     * A plain message travels as the single parameter with error code -1, the same code used when
     * no code is given.
     */
    public DiscoveryRuntimeException(String message)
    {
        this("discovery", null, -1, message);
    }


    public DiscoveryRuntimeException(Throwable cause)
    {
        this("discovery", cause, -1);
    }


    public DiscoveryRuntimeException(String message, Throwable cause)
    {
        this("discovery", cause, -1, message);
    }


    /**
     * Never returns normally: discovery exceptions, other runtime exceptions and errors are thrown
     * as they are, and checked exceptions are wrapped. The return type lets callers write "throw
     * rethrow(e)" so the compiler sees the path end.
     */
    public static CompositeRuntimeException rethrow(Throwable cause)
    {
        if (cause instanceof DiscoveryRuntimeException)
            throw (DiscoveryRuntimeException) cause;
        else if (cause instanceof RuntimeException)
            throw (RuntimeException) cause;
        else if (cause instanceof Error)
            throw (Error) cause;
        else
            throw new DiscoveryRuntimeException(cause);
    }
}
