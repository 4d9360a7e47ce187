package com.telrator.server.services.structlog.csv;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An implementation of the <code>MeteredStream</code> that provides size base rollover.
 */
public class SizeBaseStream extends MeteredStream {
	/**
	 * The number of bytes allowed per file.
	 */
	protected int limit;
	/**
	 * The number of bytes written to the stream.
	 */
	protected int written;

	/**
	 * @param os   The output stream to be metered.
	 * @param lmt  The number of bytes allowed per file.
	 * @param wrt  The number of bytes already in the underlying file.
	 */
	public SizeBaseStream(final OutputStream os, final int lmt, final int wrt) {
		super(os);
		this.limit = lmt;
		this.written = wrt;
	}

	@Override
	public void write(final int b) throws IOException {
		super.write(b);
		written++;
	}

	@Override
	public void write(final byte[] buff) throws IOException {
		super.write(buff);
		written += buff.length;
	}

	@Override
	public void write(final byte[] buff, final int off, final int len) throws IOException {
		super.write(buff, off, len);
		written += len;
	}

	/**
	 * See {@link MeteredStream} for details.
	 */
	@Override
	public boolean shouldRotate() {
		return (written >= limit);
	}

	/**
	 * Sets the byte limit for this object.
	 */
	public void setLimit(final int lmt) {
		limit = lmt;
	}
}
