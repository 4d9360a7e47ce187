/*
 * Turns the session error handler callbacks into a checked exception: each sendError overload
 * stores the status code and text rather than writing a response, and callers read them back
 * through getHttpStatusCode and getMessage. The soap fault flag changes only through setSoapFault,
 * because the sendError overloads leave it as it is.
 */
package com.telrator.server.security.http;

import com.telrator.server.soa.runtime.core.ISessionErrorHandler;
import com.telrator.server.soa.runtime.implementation.cis.dispatch.DispatchInfo;

import java.io.IOException;

import javax.xml.namespace.QName;

public class HttpSecurityException extends Exception implements ISessionErrorHandler
{
	int  code;
	String message;
	boolean soapFault;

	public int getHttpStatusCode()
	{
		return code;
	}

	/**
	 * Overrides Throwable's message so callers see the text stored by sendError, or null if
	 * sendError was never called.
	 */
	@Override
	public String getMessage()
	{
		return message;
	}

	public boolean isSoapFault()
	{
		return soapFault;
	}

	public void setSoapFault(boolean soapFault)
	{
		this.soapFault = soapFault;
	}

	@Override
	public void setDispatchInfo(DispatchInfo di) { }

	@Override
	public void sendError(int code, String details) throws IOException
	{
		this.code = code;
		this.message = details;
	}

	@Override
	public void sendError(int code, String description, boolean sendSOAPFault) throws IOException
	{
		this.code = code;
		this.message = description;
	}

	@Override
	public void sendError(int code, String description, Throwable error, boolean sendSOAPFault) throws IOException
	{
		this.code = code;
		// With no description the error's own message is kept, for example sendError(401, null, e,
		// false) stores e.getMessage().
		message = (description != null) ? description : error.getMessage();
	}

	@Override
	public void sendError( int     code,
	                       String  description,
	                       Throwable error,
	                       boolean sendSOAPFault,
	                       QName   faultcode
	                     ) throws IOException
	{
		this.code = code;
		message = (description != null) ? description : error.getMessage();
	}

}
