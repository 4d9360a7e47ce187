package com.telrator.cm.runtime;

/**
 * Global runtime flags.
 */
public class RuntimeOptions {
    /** Report round trip times in Subscription Engine or InfoViews */
    public static volatile boolean reportRTTimes;
    
    /** Report subscription latency, i.e. time for the CMS to deliver the event to the queue */
    public static volatile boolean reportLatency;
    
    /** Turn on counting of reception of subscription queries */
    public static volatile boolean reportReceptionCount;

    /** RuntimeOptions is just a class of static fields (and 1 method). No need to instantiate it. */
    private RuntimeOptions() {
    }

    /**
     * If either of reportRTTimes or reportLatency has been set then return true.
     */
    public static boolean reportTime() {
        // reportReceptionCount has no effect on this result.
        return reportRTTimes ||
               reportLatency;
    }

    /** Pipelined event processing */
    public static volatile Integer[] threadPoolVector;

    /**
     * Boxed, so it is null until it is assigned. Volatile makes a new value visible to other
     * threads.
     */
    public static volatile Integer queueSize;
}
