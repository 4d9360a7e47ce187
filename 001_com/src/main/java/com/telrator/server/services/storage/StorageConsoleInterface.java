package com.telrator.server.services.storage;

import com.telrator.server.repository.ProbeSample;

import java.util.List;

/**
 * An interface to retrieve sample data from the data server
 */
public interface StorageConsoleInterface {
    /**
     * lastUpdate is the since-time and maxHistory the requested row count.
     */
    List<ProbeSample> getStorageSamples(int maxHistory, long lastUpdate);
}
