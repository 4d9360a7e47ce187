package com.telrator.cdms.datasource.dataship;

/**
 * Defines the interface for data shipping components that
 * perform data buffering.  This is used to control and coordinate
 * buffered components (DataBufferingHandlers) with
 * import/export components.
 */
public interface DataBufferingHandler extends CisProxyTransferTask {

    /**
     * Row count a buffering component lets its buffer exceed before passing it downstream.
     */
    public long getBufferFlushThreshold();
    public String getName();
    public boolean isAPipeHandler();

}
