package com.telrator.server.services;

import com.telrator.common.CompositeException;

/**
 * This interface should be implemented by all Composite services.
 * It describes the life-cycle (init/start/stop) of these services.
 *
 */
public interface CompositeService
{
    /**
     * This method is called with some support infrastructure
     * already running.
     * 
     * @throws CompositeException
     */
    void init () throws CompositeException;

    /**
     * This method is called only when all the support infrastructure
     * is up and running. The system is ready to start all the standard
     * services.
     *  
     * @throws CompositeException
     */
    void start () throws CompositeException;

    /**
     * This method is called to inform the service that it is being shutdown.
     * The service might be cleaning up some data structures and allowed
     * to run for the specified amount of time.
     * 
     * @param waitTimeMilliSec The amount of time next to stop() call that a
     * service should be still allowed to run.
     * @throws CompositeException
     * @throws InterruptedException 
     */
    void stop (long waitTimeMilliSec) throws CompositeException, InterruptedException;
}
