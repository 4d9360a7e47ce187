/*
 * Contract for an object that reports and performs its own closing and exposes its SQL text.
 */
package com.telrator.server.customproc.cvt;

import java.sql.SQLException;

public interface Closeable {

	boolean isClosed();
	
	void close() throws SQLException;

	String getSql();
}
