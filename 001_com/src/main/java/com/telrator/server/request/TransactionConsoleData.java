/*
 * Supplies TransactionConsole with live transaction figures. The counters are read straight from
 * TransactionManager, and getRows builds one TransactionConsoleRow per active transaction,
 * optionally adding each row's key to a caller's list.
 */
package com.telrator.server.request;

import com.telrator.common.logging.Logger;
import com.telrator.server.session.Session;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TransactionConsoleData implements TransactionConsoleInterface {
    private static Logger logger = Logger.getLogger(
    										TransactionConsoleData.class);

    public int totalTransactionsRun() {
    	return(TransactionManager.getNumTransactions()); 
    }

    public int totalTransactionsRolledBack() {
    	return(TransactionManager.getNumRolledBackTransactions());
    }

    public int totalTransactionsFailed() {
    	return(TransactionManager.getNumFailedCommitTransactions());
    }

    public int activeTransactions() {
    	return(TransactionManager.getNumActiveTransactions());
    }

    /**
     * maxHistory and lastUpdate appear only in the debug log; the rows always cover every active
     * transaction returned by TransactionManager.
     */
    public List getRows(int maxHistory, long lastUpdate, List keys) {
        ArrayList al = new ArrayList();
        if (logger.isDebug()) {
            logger.debug("getRows(): maxHistory=" +
            			maxHistory +
                " lastUpdate=" + new Time(lastUpdate));
        }

        List list = TransactionManager.getActiveTransactions();
        for (int i = 0; i < list.size(); i++) {
            TransactionContext tcontext = (TransactionContext)list.get(i);
            Session session = tcontext.getSession();
        	TransactionConsoleRow cr = new TransactionConsoleRow();
        	// The table key is the ID as a decimal string, the form doAction matches when
        	// cancelling.
        	cr.setTableKey(""+tcontext.getId());
        	cr.setId(tcontext.getId());
        	cr.setMode(TransactionContext.getModeString(tcontext.getMode()));
        	cr.setUserName(session.getUserName());
        	cr.setDomainName(session.getDomainName()); 
        	cr.setSessionId(session.getId());
        	cr.setStartTime(new Date(tcontext.getStartTime()));
        	// The end time is wrapped even when the transaction has not ended, so the Date may
        	// hold zero or less.
        	cr.setEndTime(new Date(tcontext.getEndTime()));

            // a transaction that has not ended yet runs until now
            if (tcontext.getEndTime() <= 0) {
                // For example, a start of 1000 ms read when the clock shows 4000 ms gives a
                // duration of 3000 ms.
                cr.setDuration(System.currentTimeMillis() - tcontext.getStartTime());
            } else {
                cr.setDuration(tcontext.getEndTime() - tcontext.getStartTime());
            }

        	al.add(cr);
        }
        // Keys are appended to the caller's list in row order, without clearing what is already
        // there.
        if (keys != null) {
            Iterator iter = al.iterator();
            while (iter.hasNext()) {
            	TransactionConsoleRow row = (TransactionConsoleRow)iter.next();
                keys.add(row.getTableKey());
            }
        }
        return al;
    }
}
