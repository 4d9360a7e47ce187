package com.telrator.server.repository.internal.repconnchangelistener;

import com.telrator.server.repository.Metadata;

/**
 * This provides information on a piece of metadata that has changed.
 *
 */
public interface ChangedMetadata {

    /**
     * These are the kinds of change that can be reported for a piece of metadata.
     */
    public static enum ChangeType {
        ANY,
        ADD,
        UPDATED,
        DELETED
    }
    
    ChangeType getChangeType();
    
    Metadata getBeforeMetadata();
    
    Metadata getAfterMetadata();
}
