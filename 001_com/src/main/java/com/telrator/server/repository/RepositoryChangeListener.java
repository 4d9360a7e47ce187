/*
 * Callback that receives event flags and resource ids as arrays, the before and after connections,
 * and extra arguments.
 */
package com.telrator.server.repository;

import com.telrator.common.api.AttributeList;

public interface RepositoryChangeListener {
    void changeEvent(short[] events, int[] resources, RepositoryConnection before,
                     RepositoryConnection after, AttributeList arguments);
}
