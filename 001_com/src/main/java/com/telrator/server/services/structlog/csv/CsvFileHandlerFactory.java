/*
 * Checks a handler's Properties, fills in defaults and creates the log directory, then builds a
 * CsvFileHandler from the same Properties object. A missing file name or column header fails early
 * with IllegalArgumentException. Constructor failures are wrapped in CompositeException.
 */
package com.telrator.server.services.structlog.csv;

import com.telrator.common.CompositeException;
import com.telrator.server.services.structlog.LoggerHandlerFactory;

import java.io.File;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * A factory for creating instances of <code>CsvFileHandler</code> objects.
 */
public class CsvFileHandlerFactory implements LoggerHandlerFactory {
	/**
	 * Default constructor.
	 */
	public CsvFileHandlerFactory() {
		super();
	}

	/**
	 * Returns a new <code>Handler</code>. On failure throws an appropriate exception back to the caller.
	 */
	public Handler createHandler(final Properties props)
		throws CompositeException {
		final String fileName = (String) props.get("logFileName");
		if (fileName == null) {
			final String errMsg = "Logger file name for CSV logger is missing.";
			throw (new IllegalArgumentException(errMsg));
		}
		final String location = (String) props.get("logFileDirectory");
		String pattern = location + fileName;
		final Level level = (Level) props.get("enableLogging");

		/*
		 * Would like to create the location if it does not exist unless it's not needed.
		 */
		if (location == null) {
			pattern = fileName;
		}
		else if (level != Level.OFF) {
			final File dir = new File(location);
			if (!dir.exists()) {
				// mkdir makes only the last path element, so a location whose parent is missing
				// fails here.
				if (!dir.mkdir()) {
					final String errMsg = "Unable to create log path " + "\"" + location + "\".";
					throw (new IllegalArgumentException(errMsg));
				}
			}
		}

		final String[] header = (String[]) props.get("csw:log-columns");
		if ((header == null) || (header.length == 0)) {
			final String errMsg = "Log file header is missing.";
			throw (new IllegalArgumentException(errMsg));
		}

		Integer lmtObj = (Integer) props.get("maxFileSize");
		Integer cntObj = (Integer) props.get("rolloverLimit");
		final int limit = (lmtObj == null) ? 0 : lmtObj.intValue();
		final int count = (cntObj == null) ? 1 : cntObj.intValue();

		lmtObj = new Integer(limit);
		cntObj = new Integer(count);

		// The caller's Properties is changed in place, and the handler keeps it as its
		// configuration. A missing maxFileSize becomes 0 and a missing rolloverLimit becomes 1.
		props.put("maxFileSize", lmtObj);
		props.put("rolloverLimit", cntObj);

		CsvFileHandler handler = null;
		try {
			handler = new CsvFileHandler(props);
		}
		catch (final Exception e) {
			// Covers the IOException the constructor can throw while opening the first file.
			throw (new CompositeException(e));
		}
		return handler;
	}
}
