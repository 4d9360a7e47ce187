/*
 * Runtime exception for the dbchannel module. Its code string is parsed to an int, and its message
 * bundle comes from GetMessage, so it follows the thread's session locale rather than the locale
 * argument.
 */
package com.telrator.server.dbchannel;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.ResourceBundleFactory;

import java.util.Locale;
import java.util.ResourceBundle;

public class DbchannelRuntimeException extends CompositeRuntimeException
{
	private static final String MODULE = "dbchannel";

	private static ResourceBundleFactory factory = new ResourceBundleFactory()
	{
		public ResourceBundle getBundle(Locale locale)
		{
			return GetMessage.getResourceBundle();
		}
	};
	
	public DbchannelRuntimeException(String code, Object... params)
	{
		// A code that is not numeric throws NumberFormatException here.
		super(MODULE, Integer.parseInt(code), params);
	}

	public DbchannelRuntimeException(Throwable cause, String code, Object... params)
	{
		super(MODULE, cause, Integer.parseInt(code), params);
	}
	
	public ResourceBundleFactory getBundleFactory()
	{
		return factory;
	}
}
