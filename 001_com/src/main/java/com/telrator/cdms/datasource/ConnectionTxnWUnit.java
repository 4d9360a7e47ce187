/*
 * Ties a DataSourceConnection to a transaction's commit and rollback callbacks, closing the
 * connection after either attempt. Commit or rollback failures are logged at debug level and
 * rethrown wrapped in CompositeRuntimeException, while close failures are only logged.
 * Compensation is not offered.
 */
package com.telrator.cdms.datasource;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.logging.Logger;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionWorkUnit;

class ConnectionTxnWUnit implements TransactionWorkUnit
{
	private static Logger logger = Logger.getLogger(ConnectionTxnWUnit.class);
	
	private DataSourceConnection conn;
	
	ConnectionTxnWUnit(DataSourceConnection conn) {
		this.conn = conn;	
	}

	public void commit(TransactionContext ctx) {
		try {
			conn.commit();
		} catch (IafException e) {
			if ( logger.isDebug() )
				logger.debug("Unable to commit IafConnection:", e);
			throw new CompositeRuntimeException(e);
		} finally {
			// Closing in finally closes the connection even when commit fails, and a close error
			// is swallowed so the wrapped commit error still propagates.
			try {
				//Close the connection.
				conn.close();
			} catch ( Exception ex ) {
				if (logger.isDebug())
	    			logger.debug("Unable to close IafConnection:", ex);
			}

		}
	}

	public boolean canCompensate(TransactionContext ctx) {
		return false;
	}

	public void compensate(TransactionContext ctx) {
	}

	public void rollback(TransactionContext ctx) {
		try {
			conn.rollback();
		} catch (Exception e) {
			if ( logger.isDebug() )
				logger.debug("Unable to roll back IafConnection:", e);
			throw new CompositeRuntimeException(e);
		} finally {
			try {
				//Close the connection.
				conn.close();
			} catch ( Exception ex ) {
				if (logger.isDebug())
	    			logger.debug("Unable to close IafConnection:", ex);
			}

		}
	}

}
