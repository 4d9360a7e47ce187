package com.telrator.server.services.structlog.csv;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An implementation of the <code>MeteredStream</code> that provides row base rollover.
 */
public class RowBaseStream extends MeteredStream {
	/**
	 * The number of row allowed per file.
	 */
	protected int limit;
	/**
	 * The number count of rows written to the stream.
	 */
	protected int written;

	/**
	 * @param os   The output stream to be metered.
	 * @param lmt  The number of rows allowed per file.
	 * @param wrt  The current row count of the underlying stream.
	 */
	public RowBaseStream(final OutputStream os, final int lmt, final int wrt) {
		super(os);
		this.limit = lmt;
		// wrt seeds the count with the rows already in the file.
		this.written = wrt;
	}

	/**
	 * See {@link java.io.OutputStream} for details.
	 * @see java.io.OutputStream
	 */
	@Override
	public void write(final int b) throws IOException {
		super.write(b);
		// Each write call counts once, whatever its length, so the count is of calls, not of line
		// breaks.
		written++;
	}

	/**
	 * @see java.io.OutputStream
	 */
	@Override
	public void write(final byte[] buff) throws IOException {
		super.write(buff);
		written++;
	}

	/**
	 * @see java.io.OutputStream
	 */
	@Override
	public void write(final byte[] buff, final int off, final int len) throws IOException {
		super.write(buff, off, len);
		written ++;
	}

	/**
	 * See {@link MeteredStream} for details.
	 * @see MeteredStream
	 */
	@Override
	public boolean shouldRotate() {
		// This is true at or past the limit, so a limit of 0 rotates before every record.
		return (written >= limit);
	}

	/**
	 * Sets the row limit for this object.
	 */
	public void setLimit(final int lmt) {
		// The new limit takes effect at the next shouldRotate, without reopening the stream.
		limit = lmt;
	}
}
