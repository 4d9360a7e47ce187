package com.telrator.server.services.structlog.csv;

import com.telrator.server.services.structlog.LoggerConstants;

import java.io.OutputStream;
import java.util.Calendar;

/**
 * An implementation of the <code>MeteredStream</code> that provides time base rollover.
 */
public class TimeBaseStream extends MeteredStream implements LoggerConstants {
	/**
	 * The time base policy used for this stream.
	 */
	private int timeBaseType;
	/**
	 * The time period value at the creation of this object; a rotation is due once the current value differs.
	 */
	private int creationTime;

	/**
	 * The only constructor for this stream.
	 */
	public TimeBaseStream(final OutputStream os, final int tbt) {
		super(os);
		this.timeBaseType = tbt;
		// The period is captured once per stream. Each rotation builds a new stream and so
		// captures a new value.
		this.creationTime = getCurrentTime();
	}

	/**
	 * See {@link MeteredStream} for details.
	 * @see MeteredStream
	 */
	@Override
	public boolean shouldRotate() {
		// Any change triggers rotation, not only an increase; under daily, Saturday (7) to Sunday
		// (1) rotates.
		return (getCurrentTime() != creationTime);
	}

	/**
	 * Returns the current time based on the policy that was given to the object.
	 */
	private int getCurrentTime() {
		// This uses the default time zone and locale, and WEEK_OF_YEAR depends on the locale's
		// first day of the week.
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());

		switch (timeBaseType) {
			case 0: // hourly
				return (cal.get(Calendar.HOUR_OF_DAY));
			case 1: // daily
				return (cal.get(Calendar.DAY_OF_WEEK));
			case 3: // monthly
				return (cal.get(Calendar.MONTH));
			case 2: // weekly
				return (cal.get(Calendar.WEEK_OF_YEAR));
		} // end of switch.
		// Unknown types fall back to day of week, matching the daily default used elsewhere.
		return (cal.get(Calendar.DAY_OF_WEEK));
	}
}
