package com.telrator.server.request;

import com.telrator.server.console.Console;

import java.util.List;

/**
 * RequestConsole definition.
 */
public interface RequestConsoleInterface {
    /**
     * The aggregate status is derived from per-severity counts of the listed requests. In
     * RequestConsoleData those counts, the active internal count and the memory figure are all
     * recomputed by getRows. Before that they hold their initial values. getRows appends each
     * row's table key to the keys list when one is given, and a request may yield several rows
     * with distinct keys.
     */
    public Console.AggregateStatus getStatus();

    /**
     * Returns the total number of all server requests processed.
     *
     * @return - the total number of server requests processed.
     */
    int totalServerRequests();

    /**
     * Returns the number of active server requests.
     *
     * @return - the number of active server requests.
     */
    int activeServerRequests();

    /**
     * Returns the total number of all data source requests processed.
     *
     * @return - the total number of data source requests processed.
     */
    int totalDataSourceRequests();

    /**
     * Returns the number of active data source requests.
     *
     * @return - the number of active data source requests.
     */
    int activeDataSourceRequests();

    /**
     * Returns the total number of internal requests processed since server start.
     *
     * @return - the total number of internal requests processed since server start.
     */
    int totalInternalRequests();

    /**
     * Returns the number of active internal requests.  Internal requests are those
     * requests issued by the server not on behalf of a user and not part of a user
     * request.
     *
     * @return - the number of active internal requests.
     */
    int activeInternalRequests();

    /**
     * Returns the total number of bytes received by the server from clients.
     *
     * @return - the total number of bytes received by the server from clients.
     */
    long totalBytesIn();

    /**
     * Returns the total number of bytes sent by the server to clients.
     *
     * @return - the total number of bytes sent by the server to clients.
     */
    long totalBytesOut();

    /**
     * Returns the number of requests waiting to be processed.
     *
     * @return - the number of requests waiting to be processed.
     */
    int waitingRequests();

    /**
     * Returns the wait queue flag threshold.
     *
     * @return - the wait queue flag threshold.
     */
    int waitingRequestsThreshold();

    /**
     * Returns an estimate of the amount of memory used by active requests.
     *
     * @return - an estimate of the amount of memory used by active requests.
     */
    long memoryUtilization();

    /**
     * Returns a displayable list of the active requests and most recently completed requests.
     */
    List getRows(int maxHistory, long lastUpdate, List keys);
}
