/*
 * Contract for the transaction counters and per-transaction rows that the transaction console
 * displays.
 */
package com.telrator.server.request;

import java.util.List;

public interface TransactionConsoleInterface {
    public int totalTransactionsRun();
    public int totalTransactionsRolledBack();
    public int totalTransactionsFailed();
    public int activeTransactions();
    public List getRows(int maxHistory, long lastUpdate, List keys);
}
