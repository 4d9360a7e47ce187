/*
 * Runs trigger actions on a pooled thread, bracketing each entry with workerStart and workerEnd on
 * the TriggerManager and calling doAction between them. An entry whose trigger has its own queue
 * runs exactly one entry taken from that queue. Otherwise the thread keeps asking the manager for
 * the next entry until it gets null.
 */
package com.telrator.server.trigger;

import com.telrator.common.logging.Logger;
import com.telrator.common.thread.CompositeRunnable;

public class
    TriggerWorkerThread
    extends CompositeRunnable
{

    static Logger logger = Logger.getLogger(TriggerWorkerThread.class.getName()) ;

    private TriggerQueueEntry entry;

    public
    TriggerWorkerThread( TriggerQueueEntry entry )
    {
        super(null);
        this.entry = entry;
    }

    public void
    run()
    {
        // Captured once, so each renaming inside the loop starts from the base name instead of
        // stacking suffixes.
        String threadName = Thread.currentThread().getName();
        // With a per-trigger queue, the constructor's entry only selects the queue, and the entry
        // run is the one taken from it. A direct action has no TriggerInfo and runs as given.
        if ( entry.ti != null && entry.ti.blockingQueue != null )
        {
            try
            {
                entry = entry.ti.blockingQueue.take();
            }
            catch ( InterruptedException ie )
            {
                // An interrupt while waiting ends the run without calling workerStart or
                // workerEnd.
                logger.log(ie);
                return;
            }
        }
        while ( entry != null )
        {
            try
            {
                TriggerManager.Provider.getInstance().workerStart(entry);
                if ( logger.isDebug() )
                    logger.debug( "Handling event: " + entry.event.type + ", " + entry.event.name + ", " + entry.event.value );
                Thread.currentThread().setName( threadName + " (" + entry.event.type + ")" );
                TriggerManager.Provider.getInstance().doAction( entry.userId, entry.actionType, entry.actionDef, entry.event, entry.ti );
            } finally {
                // Runs even when doAction throws, so every workerStart is paired with a workerEnd.
                TriggerManager.Provider.getInstance().workerEnd(entry);
                if ( logger.isDebug() )
                    logger.debug( "Completed event: " + entry.event.type + ", " + entry.event.name + ", " + entry.event.value );
            }
            if ( entry.ti != null && entry.ti.blockingQueue != null )
                break;
            entry = TriggerManager.Provider.getInstance().getNextEntry();
        }
    }

}
