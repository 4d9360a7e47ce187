package com.telrator.server.services.structlog.csv;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that counts what passes through it and tells when its file should roll over;
 * each subclass keeps its own measure.
 */
public abstract class MeteredStream extends FilterOutputStream {

	/**
	 * @param os The output stream to be metered.
	 */
	public MeteredStream(final OutputStream os) {
		super(os);
	}

	/**
	 * Writes the bytes in one call to the underlying stream, so a subclass meters each call once.
	 */
	@Override
	public void write(final byte[] buff) throws IOException {
		out.write(buff);
	}

	@Override
	public void write(final byte[] buff, final int off, final int len) throws IOException {
		out.write(buff, off, len);
	}

	/**
	 * @return true when the file written to should be rotated before the next record.
	 */
	public abstract boolean shouldRotate();
}
