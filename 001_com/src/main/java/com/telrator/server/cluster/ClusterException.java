/*
 * Runtime exception for cluster errors. It passes the module name "cluster", a numeric code and up
 * to three message arguments to CompositeRuntimeException, with variants that also carry a cause;
 * getBundleFactory supplies the cluster resource bundle parameters.
 */
package com.telrator.server.cluster;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.ResourceBundleFactory;

public class ClusterException extends CompositeRuntimeException
{
	public static final String MODULE_NAME = "cluster";

	public ClusterException(int code)
	{
		// An empty array rather than null is passed when there are no arguments.
		super(MODULE_NAME, code, new Object[0]);
	}

	public ClusterException(int code, Object arg1)
	{
		super(MODULE_NAME, code, new Object[] { arg1 });
	}

	public ClusterException(int code, Object arg1, Object arg2)
	{
		super(MODULE_NAME, code, new Object[] { arg1, arg2 });
	}

	public ClusterException(int code, Object arg1, Object arg2, Object arg3)
	{
		super(MODULE_NAME, code, new Object[] { arg1, arg2, arg3 });
	}

	public ClusterException(Throwable cause, int code)
	{
		super(MODULE_NAME, cause, code, new Object[0]);
	}

	public ClusterException(Throwable cause, int code, Object arg1)
	{
		super(MODULE_NAME, cause, code, new Object[] { arg1 });
	}

	public ClusterException(Throwable cause, int code, Object arg1, Object arg2)
	{
		super(MODULE_NAME, cause, code, new Object[] { arg1, arg2 });
	}

	public ClusterException(Throwable cause, int code, Object arg1, Object arg2, Object arg3)
	{
		super(MODULE_NAME, cause, code, new Object[] { arg1, arg2, arg3 });
	}

	/**
	 * Takes the argument array as given, for callers with more than three arguments.
	 */
	public ClusterException(Throwable cause, int code, Object[] args)
	{
		super(MODULE_NAME, cause, code, args);
	}

	/**
	 * Carries only a cause, with no code or arguments.
	 */
	public ClusterException(Throwable cause)
	{
		super(MODULE_NAME, cause);
	}

    public ResourceBundleFactory getBundleFactory()
    {
        return ClusterResources.getBundleParams();
    }
}
