/*
 * Contract for the classes named in a logger's config, which build that logger's Handler from the
 * Properties ConfigLoader produced.
 */
package com.telrator.server.services.structlog;

import com.telrator.common.CompositeException;

import java.util.Properties;
import java.util.logging.Handler;

/**
 * Interface used for logging handler factory
 */
public interface LoggerHandlerFactory extends LoggerConstants {
    public Handler createHandler(Properties prop) throws CompositeException;

}
