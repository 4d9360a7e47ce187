/*
 * Exposes one commit's cid, uid, status, commit time and annotation; the status is expected to be
 * one of the four byte constants below.
 */
package com.telrator.server.repository;

/**
 * A commit record. 
 */
public interface CommitRecord {

    public static final byte UNKNOWN = 0x00;
    public static final byte DIRTY = 0x01;
    public static final byte COMMIT = 0x02;
    public static final byte ROLLBACK = 0x03;

    public int getCid();
    
    public int getUid();
    
    public byte getStatus();
    
    public long getCommitTime();
    
    public String getAnnotation();
}
