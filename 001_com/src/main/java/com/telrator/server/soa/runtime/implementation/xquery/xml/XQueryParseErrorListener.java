/*
 * Receives warnings, errors and fatal errors from a javax.xml.transform processor and hands each
 * to one shared logger; none of the three methods rethrows the exception.
 */
package com.telrator.server.soa.runtime.implementation.xquery.xml;

import com.telrator.common.logging.Logger;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

public class XQueryParseErrorListener implements ErrorListener {
	private static final Logger logger = Logger.getLogger(XQueryParseErrorListener.class);
	
	@Override
	public void warning(TransformerException exception) throws TransformerException {
		logger.log(exception);		
	}
	
	@Override
	public void error(TransformerException exception) throws TransformerException {
		logger.log(exception);		
	}
	
	@Override
	public void fatalError(TransformerException exception) throws TransformerException {
		// A fatal error is only logged here, so whether processing stops is left to the caller.
		logger.log(exception);		
	}
}
