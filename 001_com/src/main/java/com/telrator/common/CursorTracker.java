/*
 * Keeps an identity-keyed record of cursors opened and not yet removed, but only while debug
 * logging is on. It also offers an admin entry point that dumps connection pools, logs memory use,
 * closes or forgets tracked cursors and lists what is still open. Callers pair add with remove,
 * and main works on a snapshot of the tracked keys.
 */
package com.telrator.common;

import com.telrator.common.logging.Logger;
import com.telrator.common.pool.Pool;
import com.telrator.common.pool.PoolManager;
import com.telrator.data.DataCursor;
import com.telrator.server.qe.QueryResult;
import com.telrator.server.session.Session;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CursorTracker {

	static Logger logger = Logger.getLogger(CursorTracker.class);

	/**
	 * Keys are compared by reference, so distinct cursors that are equal still get separate
	 * entries; the wrapper synchronizes each call, including keySet().toArray().
	 */
	private static Map openConn = Collections.synchronizedMap( new IdentityHashMap() );
	
	public static void dumpPools() {
        PoolManager mgr = PoolManager.getInstance();
        List poolIds = mgr.getPools();
        // A failure on one pool is logged and the loop goes on to the next.
        for ( Iterator itr = poolIds.iterator(); itr.hasNext(); ) {
            Integer poolId = (Integer) itr.next();
            try {
                Pool pool = mgr.getPool( poolId );
                pool.dump();
            } catch( Exception e ){
                logger.info( "Unable to print statistics for pool '"+poolId+"'" );
                logger.log( e );
            }
        }
    }
	
	public static void dumpPool(Integer poolId) {
        PoolManager mgr = PoolManager.getInstance();
        try {
            Pool pool = mgr.getPool( poolId );
            pool.dump();
        } catch( Exception e ){
            logger.info( "Unable to print statistics for pool '"+poolId+"'" );
            logger.log( e );
        }
    }
	
	/**
	 * add a cursor to the tracking collection
	 * @param cursor
	 */
	public static void add(Object cursor) {
		if ( logger.isDebug() ) {
			// The value is an Exception whose stack trace records where add was called; with debug
			// off nothing is recorded, so such cursors never appear later.
			openConn.put( cursor, new Exception() );
		}
	}
	
	/**
	 * remove a cursor from the tracking collection.
	 * @param cursor
	 */
	public static void remove(Object cursor) {
		if ( logger.isDebug() ) {
			openConn.remove( cursor );
		}
	}


	/**
	 * send a list of tracked cursors to the log file.  If -close, also close all 
	 * tracked cursors.
	 * @param session
	 * @param args
	 */
	public static void main(Session session, String[] args) {

		boolean close = false;
		boolean dump = false;
		boolean empty = false;

		// Arguments are handled in order; -pools and -gc act at once, while the others only set
		// flags used after the loop.
		for (int i = 0; i < args.length; i++) {

			if ("-close".equals(args[i])) {
				close = true;

			} else if ("-dump".equals(args[i])) {
				dump = true;

			} else if ("-empty".equals(args[i])) {
				empty = true;
	
			} else if ("-txs".equals(args[i])) {
        
			} else if ("-pools".equals(args[i])) {
				dumpPools();

			} else if ("-gc".equals(args[i])) {
				Runtime rt = Runtime.getRuntime();
				long total = rt.totalMemory();
				long free = rt.freeMemory();
				// Used memory is total minus free heap, e.g. total 536870912 and free 209715200
				// log 327155712 bytes.
				logger.info("Used memory: " +(total-free));
			}
		}

		// Taken once, so -close and -empty work on the same set, and cursors closed above still
		// appear in the debug listing.
		Object[] os = openConn.keySet().toArray();
	
		if (close) {
			logger.info("Closing Cursors");

			for (int i = 0; i < os.length; i++) {
				logger.info("  " + os[i]);
				
				if ( os[i] instanceof DataCursor ) {
					try {
						((DataCursor) os[i]).close();
					} catch (Throwable e) {
						// A failed close is only logged; the entry is still reported closed and
						// removed.
						logger.log(e);
					}

					logger.info("    closed");
				    openConn.remove(os[i]);
				} else {
                    logger.info("    NOT closed");
				}
			}
		}

		// -empty drops every snapshot entry without closing anything and skips the listing.
		if (empty) {

			for (int i = 0; i < os.length; i++) {
				logger.info("  " + os[i]);
				openConn.remove(os[i]);
				logger.info("    removed");
			}
		}
		else if ( logger.isDebug() )
		{
			logger.log("Open Cursors:");
			for ( int i = 0; i < os.length; i++ ) {
				logger.info("  " + os[i]);
				if ( os[i] instanceof QueryResult ) {
					QueryResult qr = (QueryResult) os[i];
					if ( qr.isSelectStatement() ) {
						logger.info("    " + qr.getQueryExecutionContext().getQueryMetaInfo().getResolvedSql() );
					}
				}
			}
		}
		else
		{
			logger.log("Cursors are not being tracked.");
		}
	}

}
