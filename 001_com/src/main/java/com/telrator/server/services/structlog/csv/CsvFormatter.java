package com.telrator.server.services.structlog.csv;

import java.io.File;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * A <code>Formatter</code> implementation for CSV.
 */
public class CsvFormatter extends SimpleFormatter {
	/**
	 * The CSV delimiter - ","
	 */
	public static final char CSV_DELIMITER = ',';
	/**
	 * The CSV text qualifier - "\""
	 */
	public static final char CSV_QUOTE = '"';
	/**
	 * The current file receiving the logs.
	 */
	private File currFile;

	/**
	 * The only constructor for this class.
	 */
	public CsvFormatter() {
		super();
	}

	/**
	 * See the documentation for the super class for details, and behavior.
	 */
	@Override
	public String format(final LogRecord record) {
		final Object[] values = record.getParameters();
		final StringBuffer buf = new StringBuffer();

		// Each record parameter becomes one column, and a null leaves the field empty. Parameters
		// {"a", null, "b,c"} give a,,"b,c".
		for (int ndx = 0; ndx < values.length; ndx++) {
			if (values[ndx] != null) {
				buf.append(escapeString(values[ndx].toString()));
			}
			if (ndx < values.length - 1) {
				buf.append(",");
			}
		}
		// Lines always end in "\n", whatever the platform.
		buf.append("\n");
		return (buf.toString());
	}

	/**
	 * See the documentation for the super class for details, and behavior.
	 *
	 * @see #format(LogRecord)
	 */
	@Override
	public String formatMessage(final LogRecord record) {
		// This returns the full CSV line, not the message text.
		return (format(record));
	}

	/**
	 * See the documentation for the super class for details, and behavior.
	 */
	@Override
	public String getHead(final Handler h) {
		final String[] header = ((CsvFileHandler) h).getHeader();
		if ((header == null) || (currFile == null)) {
			return "";
		}
		// Because the stream appends, only an empty file gets a header, and a file with content
		// keeps its single header.
		if (currFile.length() > 0) {
			return "";
		}
		final StringBuffer buf = new StringBuffer();
		for (int ndx = 0; ndx < header.length; ndx++) {
			buf.append(escapeString(header[ndx]));
			if (ndx < header.length - 1) {
				buf.append(",");
			}
		}
		buf.append("\n");
		return (buf.toString());
	}

	/**
	 * Sets the current file attached to the the output stream.
	 */
	public void setCurrentFile(final File fl) {
		currFile = fl;
	}

	/**
	 * Escape special characters within a column value.
	 */
	private String escapeString(final String valString) {
		final StringBuffer out = new StringBuffer();
		final boolean hasSpecialChars = valString.indexOf('"') >= 0 || valString.indexOf('\n') >= 0 ||
			valString.indexOf('\r') >= 0;
		// A comma only needs quoting. Quotes and line breaks also need their characters rewritten.
		final boolean needsQuotes = hasSpecialChars || valString.indexOf(',') >= 0;

		// quote the column if it holds a special character or a delimiter.
		if (needsQuotes) {
			out.append(CSV_QUOTE);
		}

		if (!hasSpecialChars) {
			out.append(valString);
		}
		else {
			// now look for additional special characters
			for (int ii = 0; ii < valString.length(); ii++) {
				final char cc = valString.charAt(ii);
				switch (cc) {
					case CSV_QUOTE:
						// Embedded quotes are doubled, so the value say "hi" becomes "say ""hi""".
						out.append(CSV_QUOTE);
						out.append(CSV_QUOTE);
						break;
					case '\r':
						// Line breaks become a backslash followed by r or n. This keeps each
						// record on one physical line, which the line counting in getRowCount
						// relies on.
						out.append("\\r");
						break;
					case '\n':
						out.append("\\n");
						break;
					default:
						out.append(cc);
				}
			}
		}

		if (needsQuotes) {
			out.append(CSV_QUOTE);
		}
		return (out.toString());
	}

}
