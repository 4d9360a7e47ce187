package com.telrator.server.repository;

/**
 * Information about an ongoing commit, without the details of what items are being committed.
 */
public interface CommitProgressInfo {

    /**
     * Both ids and both times describe the commit still in progress.
     */
    public int getCid();

    public int getUid();

    public long getCommitStartTime();

    public long getLastUpdateTime();
}
