package com.telrator.server.transform;

import com.telrator.common.logging.Logger;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * SaxonErrorListener class.  Custom error listener passed into Saxon TransformFactory.
 * Errors and fatal errors are rethrown; warnings are only logged.
 */
public class SaxonErrorListener implements ErrorListener {
    private static final Logger logger = Logger.getLogger(SaxonErrorListener.class);

    /**
     * @see javax.xml.transform.ErrorListener#error(javax.xml.transform.TransformerException)
     */
    public void error(TransformerException exception) throws TransformerException {
        // Logging happens only at debug level. Rethrowing makes Saxon stop on the error.
        if (logger.isDebug()) {
        		logger.log(exception);
        	}
        throw exception;
    }

    /**
     * @see javax.xml.transform.ErrorListener#fatalError(javax.xml.transform.TransformerException)
     */
    public void fatalError(TransformerException exception) throws TransformerException {
        if (logger.isDebug()) {
        		logger.log(exception);
        	}
        throw exception;
    }

    /**
     * @see javax.xml.transform.ErrorListener#warning(javax.xml.transform.TransformerException)
     */
    public void warning(TransformerException exception) throws TransformerException {
        // Warnings are logged at debug level only and never stop processing.
        if (logger.isDebug()) {
        		logger.log(exception);
        	}
    }
}
