/*
 * Looks up dbchannel message patterns in one resource bundle, using the current thread's session
 * locale when set and the default locale otherwise.
 */
package com.telrator.server.dbchannel;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class GetMessage 
{
	private final static String BUNDLE_NAME = "com.telrator.server.dbchannel.resources.DbChannelMessages";
	/**
	 * Per-thread value: a thread keeps its locale until it is set again.
	 */
	private static ThreadLocal sessionLocale = new ThreadLocal();

	public static Locale getSessionLocale() 
	{
		return (Locale) sessionLocale.get();
	}

	public static void setSessionLocale(Locale locale) 
	{
		sessionLocale.set(locale);
	}

	public static String msg(String key, Object... params) 
	{
		// The key's pattern is filled by MessageFormat; a missing key throws
		// MissingResourceException.
		return MessageFormat.format(getResourceBundle().getString(key), params);
	}
	
	public static ResourceBundle getResourceBundle()
	{
		Locale locale = GetMessage.getSessionLocale();
		
		ResourceBundle rb;
		if(locale == null)
			rb = ResourceBundle.getBundle(BUNDLE_NAME);
		else
			rb = ResourceBundle.getBundle(BUNDLE_NAME, GetMessage.getSessionLocale());
		
		return rb;
	}
	
}
