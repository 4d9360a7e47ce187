/*
 * Plain data record for one transaction log entry, with public mutable fields. The no-argument
 * constructor leaves every field at its default, while the full constructor stores each argument
 * as given.
 */
package com.telrator.server.repository;

public class TransactionLogEntry {

    public short type;
    public long  serial;
    public long  timestamp;
    public long  txnid;
    public int   userid;
    /**
     * Boxed Long, unlike the other numeric fields, so this value may be null.
     */
    public Long  workunitid;
    public byte[] data;

    public TransactionLogEntry() {
    }

    public TransactionLogEntry(short type, long serial, long timestamp, long txnid, int userid, Long workunitid, byte[] data) {
        this.type = type;
        this.serial = serial;
        this.timestamp = timestamp;
        this.txnid = txnid;
        this.userid = userid;
        this.workunitid = workunitid;
        this.data = data;
    }
}
