package com.telrator.server.services.structlog.csv;

import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.server.services.structlog.ConfigUtil;
import com.telrator.server.services.structlog.LoggerConstants;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * An implementation of the logging <code>Handler</code> used specifically for logging to a CSV file via a stream. This
 * handler makes the following assumptions:<br>
 * <ul>
 * <li>A valid configuration is passed into the constructor.
 * <li>The logger name is valid and unique.
 * <li>The configuration contains the necessary data element for this handler.
 * <li>The factory passing in the configuration is responsible for creating directories and other environment related
 * work.
 * </ul>
 */
public class CsvFileHandler extends StreamHandler implements PropertyChangeListener
	, LoggerConstants {
	/**
	 * The underlying configuration for this handler.
	 *
	 * @see Properties
	 */
	private Properties config;
	/**
	 * The metered stream to maintain rotation basis.
	 */
	private MeteredStream meter;
	/**
	 * The formatter to use.
	 */
	private CsvFormatter formatter;
	/**
	 * The complete list of files created for this handler.
	 */
	private List files;
	/**
	 * For controlling concurrent access on files and configurations.
	 */
	private final String lock = "";
	/**
	 * Logging facility.
	 */
	private static final Logger logger = Logger.getLogger(CsvFileHandler.class);

	/**
	 * The only constructor for the handler.
	 *
	 * @param conf The <code>Properties</code> using which the handler is configured.
	 */
	public CsvFileHandler(final Properties conf)
		throws IOException {
		super();
		this.config = conf;
		formatter = new CsvFormatter();
		files = new ArrayList();
		// configure() has to run first: it sets the level from the config, and openFiles opens
		// nothing when that level is OFF.
		configure();
		openFiles();
	}

	/**
	 * Overrides super to allow rotating as necessary.
	 */
	@Override
	public synchronized void publish(final LogRecord record) {
		// Rejected records never reach the meter, and while the level is OFF every record is
		// rejected.
		if (!isLoggable(record)) {
			return;
		}
		boolean rotate = false;
		// Rotation is checked before the write, so a record that arrives after a period change or
		// a reached limit goes into the new file. The lock is shared with propertyChange, which
		// swaps files and limits.
		synchronized (lock) {
			if (meter.shouldRotate()) {
				rotate(getRollingPolicy());
			}
			super.publish(record);
			// Each record is flushed so the file length on disk stays current. getHead and the
			// startup size check both read that length.
			flush();
		}
	}

	/**
	 * Returns the configured logger name.
	 */
	public String getLoggerName() {
		return (String) config.get("name");
	}

	/**
	 * Returns the CSV format header.
	 */
	public String[] getHeader() {
		return (String[]) config.get("csw:log-columns");
	}

	/**
	 * Handles modification events from the configuration subsystem. This method handles two general types of
	 * configuration modifications: Level modifications, and rotation use modifications. Modification in the level is
	 * handled in all situations, modification in the use of rotation are handled based upon the currently used rotation
	 * policy. For example, if the policy is using size based limits, then modification in the use of date based
	 * rotation is ignored.
	 *
	 * @param evt The object represented by the event.
	 */
	public void propertyChange(final PropertyChangeEvent evt) {
		final String propName = evt.getPropertyName();
		final String loggerName = getLoggerName();

		// The settings of this logger are named /server/sql/logging/<logger name>/..., so events
		// for other loggers are ignored.
		if (!propName.startsWith("/server/sql/logging/" + loggerName + "/")) {
			return;
		}
		if (propName.endsWith("enableLogging")) {
			final String newLevel = (String) evt.getNewValue();
			final Level level = ConfigUtil.convertLevel(newLevel);
			synchronized (lock) {
				setLevel(level);
				// A handler that opened nothing while OFF opens its files once logging is enabled.
				if (files.isEmpty()) {
					try {
						openFiles();
					}
					catch (final IOException e) {
						throw (new IllegalArgumentException(e.getMessage()));
					}
				}
			}
		}
		else if (propName.endsWith("logFileDirectory")) {
			final String newLoc = (String) evt.getNewValue();
			synchronized (lock) {
				// Directory, name and policy changes close the stream, drop the file list and
				// rebuild it from the updated config. An open failure reaches the event source as
				// IllegalArgumentException.
				config.put("logFileDirectory", newLoc);
				super.close();
				files.clear();
				try {
					openFiles();
				}
				catch (final IOException e) {
					throw (new IllegalArgumentException(e.getMessage()));
				}
			}
		}
		else if (propName.endsWith("logFileName")) {
			final String newName = (String) evt.getNewValue();
			synchronized (lock) {
				config.put("logFileName", newName);
				super.close();
				files.clear();
				try {
					openFiles();
				}
				catch (final IOException e) {
					throw (new IllegalArgumentException(e.getMessage()));
				}
			}
		}
		else if (propName.endsWith("fileRotationPolicy")) {
			// The integer settings arrive as Integer, which getRollingPolicy casts to.
			final Integer newPolicy = (Integer) evt.getNewValue();
			synchronized (lock) {
				config.put("fileRotationPolicy", newPolicy);
				super.close();
				files.clear();
				try {
					openFiles();
				}
				catch (final IOException e) {
					throw (new IllegalArgumentException(e.getMessage()));
				}
			}
		}
		else if (propName.endsWith("fileTimeType")) {
			final Integer newType = (Integer) evt.getNewValue();
			synchronized (lock) {
				// The period type only matters under policy 0. Under other policies it is just
				// kept in the config.
				config.put("fileTimeType", newType);
				// time based rolling
				if (getRollingPolicy() == 0) {
					super.close();
					files.clear();
					try {
						openFiles();
					}
					catch (final IOException e) {
						throw (new IllegalArgumentException(e.getMessage()));
					}
				}
			}
		}
		else if (propName.endsWith("rolloverLimit")) {
			final Integer newCount = (Integer) evt.getNewValue();
			synchronized (lock) {
				// The file count only shapes the numbered files used by policies 1 and 2.
				config.put("rolloverLimit", newCount);
				// size or rows based rolling
				if ((getRollingPolicy() == 1) ||
					(getRollingPolicy() == 2)) {
					super.close();
					files.clear();
					try {
						openFiles();
					}
					catch (final IOException e) {
						throw (new IllegalArgumentException(e.getMessage()));
					}
				}
			}
		}
		else if (propName.endsWith("maxFileSize")) {
			Integer newLimit = (Integer) evt.getNewValue();
			// The incoming value is in thousands of bytes, so 5 becomes 5000.
			newLimit = new Integer(newLimit.intValue() * 1000); // Convert to bytes.
			synchronized (lock) {
				// The limit is applied to the live meter without reopening. The cast holds because
				// openMeteredStream builds a SizeBaseStream for policy 1 and a RowBaseStream for
				// policy 2.
				config.put("maxFileSize", newLimit);
				// size based rolling
				if (getRollingPolicy() == 1) {
					((SizeBaseStream) meter).setLimit(newLimit);
				}
			}
		}
		else if (propName.endsWith("maxFileRows")) {
			final Integer newLimit = (Integer) evt.getNewValue();
			synchronized (lock) {
				config.put("maxFileRows", newLimit);
				// rows based rolling
				if (getRollingPolicy() == 2) {
					((RowBaseStream) meter).setLimit(newLimit);
				}
			}
		}
	}

	/**
	 * Performs the necessary configuration for this handler.
	 */
	private void configure() {
		// enableLogging must hold a Level object, not a string. Registering here routes every
		// config change to propertyChange.
		setLevel((Level) config.get("enableLogging"));
		setFormatter(formatter);
		NewConfig.addPropertyChangeListener(this);
	}

	/**
	 * Prepares for the handler's use. The above configurations are expected to be correct, however that
	 * <strong>is not</strong> checked here at this stage. On failure this method flags it by throwing an
	 * <code>IOException</code> object.
	 */
	private void openFiles()
		throws IOException {
		// With the level OFF, no File objects are listed and no stream is opened.
		if (getLevel() == Level.OFF) {
			return;
		}

		/*
		 * create the streams against the configuration.
		 */
		int type = 0;
		type = getRollingPolicy();
		switch (type) {
			case 0: // time based rolling
				openTimeBasedFiles();
				break;
			case 1: // size based rolling
			case 2: // rows based rolling
			// Any unrecognised policy value is handled as numbered files.
			default:
				openSizeBasedFiles();
				break;
		}

	}

	/**
	 * Used for creating arrays of time-based log files.
	 */
	private void openTimeBasedFiles()
		throws IOException {
		final String fileName = getCompleteFileName();
		final String[] extensions = getTimeLoggerExtension();
		int ndx = 0;

		/*
		 * create all Files we need for logging, this should identify legal file names. Note that we don't
		 * check for existing files, we only accumulate them, and weed out the files that we don't need for this basis
		 * during the rotate phase.
		 */
		for ( ; ndx < extensions.length; ndx++) {
			// One File per period name is listed; for daily this is "<dir>/<name>.Monday" and so
			// on, with names from the default locale. Nothing is created on disk here.
			files.add(new File(fileName + "." + extensions[ndx]));
		}
		// rotate(0) picks the file for the current period and opens the stream on it.
		rotate(0);
	}

	/**
	 * Creates log files for size constrained rotation.
	 */
	private void openSizeBasedFiles()
		throws IOException {
		final String fileName = getCompleteFileName();
		final int fileCount = getFileCount();
		int ndx = 0;

		/*
		 * create all Files we need for logging, this should identify legal file names. Note that we don't
		 * check for existing files, we only accumulate them, and weed out the files that we don't need for this basis
		 * during the rotate phase.
		 */
		for ( ; ndx < fileCount; ndx++) {
			// Files are named "<name>.0" up to "<name>.(n-1)", and index 0 is always the active
			// file; for rolloverLimit 3 that is name.0, name.1 and name.2. rolloverLimit must be
			// at least 1, or get(0) below throws IndexOutOfBoundsException.
			files.add(new File(fileName + "." + ndx));
		}

		/*
		 * If the size of the top most file exceeds the limit, rotate it.
		 */
		File file = (File) files.get(0);
		// A file left full by an earlier run is rotated before any record is written. rotate opens
		// the stream itself, hence the early return.
		if (getRollingPolicy() == 1) {
			if (file.length() >= getFileSizeLimit()) {
				rotate(1);
				return;
			}
		}
		else {
			if (getRowCount(file) >= getRowCountLimit()) {
				rotate(1);
				return;
			}
		}
		formatter.setCurrentFile(file);
		openMeteredStream(file, getRollingPolicy());
	}


	/**
	 * Creates the underlying stream on the specified configuration.
	 */
	private void openMeteredStream(final File file, final int policyType)
		throws IOException {

		// create underlying directories.
		final File dir = file.getParentFile();
		if ((dir != null) && !dir.exists()) {
			// A failure here is only logged; the FileOutputStream below then throws.
			if (!dir.mkdirs()) {
				logger.log("Cannot create parent directory " + "for log files: '" + dir.toString() + "'.");
			}
		}

		// Append mode keeps rows from earlier runs. getHead writes the header only when the file
		// is empty.
		final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file, true));
		int limit = 0;

		switch (policyType) {
			case 0: // time based rolling
				meter = new TimeBaseStream(out, getTimeBaseType());
				break;
			case 1: // size based rolling
			default:
				limit = getFileSizeLimit();
				meter = new SizeBaseStream(out, limit, 0);
				break;
			case 2: // rows based rolling
				limit = getRowCountLimit();
				// The row meter is seeded with the rows already in the file, so the limit holds
				// across restarts.
				meter = new RowBaseStream(out, limit, getRowCount(file));
				break;
		} // end of switch.
		// setOutputStream flushes and closes any previous stream before adopting the meter.
		setOutputStream(meter);
	}

	/**
	 * Does the necessary file shuffle for the rotation of the log files.
	 */
	private void rotate(final int policyType) {
		switch (policyType) {
			case 0: // time based rolling
				timeBasedRotate();
				break;
			case 1: // size based rolling
			case 2: // rows based rolling
			default:
				sizeBasedRotate();
				break;
		}
	}

	/**
	 * Rotates the time based log file.
	 */
	private void timeBasedRotate() {
		final Level oldLevel = getLevel();
		final String currentTime = getCurrentTimeString();
		final Iterator itr = files.iterator();
		File file = null;

		// The level stays OFF while the stream is swapped. The finally block restores it even when
		// opening fails.
		setLevel(Level.OFF);
		super.close();

		/*
		 * remove the oldest file (if it exists).
		 */
		while (itr.hasNext()) {
			file = (File) itr.next();
			// The first name ending with the current period string is used. The list is in
			// ascending order, so at hour 3 "hr.3" is met before "hr.13".
			if (!file.getName().endsWith(currentTime)) {
				continue;
			}
			else {
				if (file.exists() && (file.lastModified() < getCurrentPeriodStart())) {
					// Deleting before reopening in append mode makes the period's file start
					// empty. The rows from the previous cycle are dropped and a fresh header is
					// written; a file already written in this period is kept and appended to.
					file.delete();
				}
				break;
			}
		}

		/*
		 * now create a new stream on the removed file, and start logging.
		 */
		try {
			formatter.setCurrentFile(file);
			openMeteredStream(file, getRollingPolicy());
		}
		catch (final IOException e) {
			// An open failure is swallowed here, and the level is still restored.
			return;
		}
		finally {
			setLevel(oldLevel);
		}
	}

	/**
	 * Shifts the log files down by one position, then starts logging against the top most file.
	 */
	private void sizeBasedRotate() {
		final Level oldLevel = getLevel();

		setLevel(Level.OFF);
		super.close();

		/*
		 * now cycle through the collected files rotating them as is appropriate, we start rotating from the
		 * end of the list.
		 */
		final int lastNdx = files.size() - 2;
		// Shifting from the end means no file is overwritten before it has been moved. For three
		// files, name.1 replaces name.2, then name.0 becomes name.1, and name.0 is reopened. With
		// one file, lastNdx is -1 and nothing moves.
		for (int ndx = lastNdx; ndx >= 0; ndx--) {
			final File file1 = (File) files.get(ndx);
			final File file2 = (File) files.get(ndx + 1);
			if (file1.exists()) {
				if (file2.exists()) {
					file2.delete();
				}
				file1.renameTo(file2);
			}
		}
		try {
			/*
			 * now stream to the top most file.
			 */
			final File file = (File) files.get(0);
			formatter.setCurrentFile(file);
			openMeteredStream(file, getRollingPolicy());
		}
		catch (final IOException e) {
			// Unlike time rotation, an open failure here propagates as IllegalStateException.
			throw (new IllegalStateException(e.getMessage()));
		}
		finally {
			setLevel(oldLevel);
		}
	}

	/**
	 * Returns the number of rows within the specified file object. Note that failure with file access and/or buffer
	 * usage are signaled by throwing an <code>IOException</code> object.
	 */
	private int getRowCount(final File file)
		throws IOException {
		LineNumberReader reader = null;
		String line = null;
		int cnt = 0;

		// A file that does not exist yet counts as 0 rows.
		if (!file.exists()) {
			return 0;
		}
		try {
			reader = new LineNumberReader(new FileReader(file));
			loop:
			for (line = reader.readLine(); line != null; ) {
				line = reader.readLine();
				if (line == null) {
					break loop;
				}
				cnt++;
			}
		}
		catch (final Exception e) {
			throw (new IOException(e.getMessage()));
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (final Exception ex) {
					throw (new IOException(ex.getMessage()));
				}
			}
		}
		return cnt;
	}

	/**
	 * Extracts the type of rolling that needs to be performed from the configuration. The default return value is
	 * size based rolling (<code>1</code>) if it is unable to extract a value.
	 */
	private int getRollingPolicy() {
		// 0 means time, 1 size and 2 rows; when the value is absent, size is used.
		final Integer policyType = (Integer) config.get("fileRotationPolicy");
		if (policyType == null) {
			return 1;
		}
		else {
			return policyType;
		}
	}

	/**
	 * Returns the configured time base rolling period, daily (<code>1</code>) by default.
	 */
	private int getTimeBaseType() {
		final Integer tbType = (Integer) config.get("fileTimeType");
		if (tbType == null) {
			return 1;
		}
		else {
			return tbType;
		}
	}

	/**
	 * Returns the array of file extensions for the timer based logger subcomponets.
	 */
	private String[] getTimeLoggerExtension() {
		final int timeBaseType = getTimeBaseType();
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		String[] hrs = null;
		String[] wks = null;
		DateFormatSymbols symbols = null;
		String[] months = null;
		List list = null;

		// These extensions must match the output of getCurrentTimeString for timeBasedRotate to
		// find the current file: "hr.0".."hr.23" against "H", "wk.1".."wk.53" against "w", and
		// full month and weekday names against "MMMMM" and "EEEEE".
		switch (timeBaseType) {
			case 0: // hourly
				hrs = new String[24];
				for (int ndx = 0; ndx < hrs.length; ndx++) {
					hrs[ndx] = "hr." + Integer.toString(ndx);
				}
				return hrs;
			case 2: // weekly
				wks = new String[53];
				for (int ndx = 0; ndx < wks.length; ndx++) {
					wks[ndx] = "wk." + Integer.toString(ndx + 1);
				}
				return wks;
			case 3: // monthly
				symbols = new DateFormatSymbols();
				list = new ArrayList();
				months = symbols.getMonths();
				for (int ndx = 0; ndx < months.length; ndx++) {
					// getMonths has a trailing empty entry and getWeekdays an empty slot 0.
					// Dropping empty entries leaves 12 months and 7 days.
					if (!months[ndx].equals("")) {
						list.add(months[ndx]);
					}
				}
				return ((String[]) list.toArray(new String[list.size()]));
			case 1: // daily
			default:
				symbols = new DateFormatSymbols();
				list = new ArrayList();
				months = symbols.getWeekdays();
				for (int ndx = 0; ndx < months.length; ndx++) {
					if (!months[ndx].equals("")) {
						list.add(months[ndx]);
					}
				}
				return ((String[]) list.toArray(new String[list.size()]));
		} // end of switch.
	}

	/**
	 * Returns the current time using the internal representation of the time base type.
	 */
	private String getCurrentTimeString() {
		final int timeBaseType = getTimeBaseType();
		final Date date = new Date(System.currentTimeMillis());
		DateFormat fmt = null;

		// Four or more pattern letters give full names in the default locale, the same names
		// DateFormatSymbols supplies in getTimeLoggerExtension.
		switch (timeBaseType) {
			case 0: // hourly
				fmt = new SimpleDateFormat("H");
				break;
			case 2: // weekly
				fmt = new SimpleDateFormat("w");
				break;
			case 3: // monthly
				fmt = new SimpleDateFormat("MMMMM");
				break;
			case 1: // daily
			default:
				fmt = new SimpleDateFormat("EEEEE");
				break;
		} // end of switch.
		return (fmt.format(date));
	}

	/**
	 * Returns the time at which the current time base period began.
	 */
	private long getCurrentPeriodStart() {
		final int timeBaseType = getTimeBaseType();
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());

		switch (timeBaseType) {
			case 0: // hourly
				break;
			case 2: // weekly
				cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
				cal.set(Calendar.HOUR_OF_DAY, 0);
				break;
			case 3: // monthly
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				break;
			case 1: // daily
			default:
				cal.set(Calendar.HOUR_OF_DAY, 0);
				break;
		} // end of switch.
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return (cal.getTimeInMillis());
	}

	/**
	 * Returns the configured complete file name from the configuration using which the logger is being created.
	 */
	private String getCompleteFileName() {
		final String path = (String) config.get("logFileDirectory");
		final String fileName = (String) config.get("logFileName");
		// Directory and name are joined with the platform separator; "logs" and "audit.csv" become
		// "logs/audit.csv" on Unix.
		return (path + File.separatorChar + fileName);
	}

	/**
	 * Returns the configured file size limit from the configuration using which the logger is being created. Returns
	 * <code>0</code> if the configuration does not specify any limit.
	 */
	private int getFileSizeLimit() {
		final Integer lmtObj = (Integer) config.get("maxFileSize");
		if (lmtObj == null) {
			return 0;
		}
		else {
			return lmtObj;
		}
	}

	/**
	 * Returns the configured file count limit from the configuration using which the logger is being created. Returns
	 * <code>1</code> if the configuration does not specify any limit.
	 */
	private int getFileCount() {
		final Integer cntObj = (Integer) config.get("rolloverLimit");
		if (cntObj == null) {
			return 1;
		}
		else {
			return cntObj;
		}
	}

	/**
	 * Returns the configured row count limit from the configuration using which the logger is being created. Returns
	 * <code>1</code> if the configuration does not specify any limit.
	 */
	private int getRowCountLimit() {
		final Integer cntObj = (Integer) config.get("maxFileRows");
		if (cntObj == null) {
			return 1;
		}
		else {
			return cntObj;
		}
	}
}
