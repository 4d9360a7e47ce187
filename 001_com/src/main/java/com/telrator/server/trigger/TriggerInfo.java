/*
 * Holds the state of one defined trigger: owner, repository path, condition and action settings,
 * schedule, and run, success and failure counters and times. TriggerConsoleData reads it to build
 * rows, and TriggerQueueEntry copies its action fields.
 */
package com.telrator.server.trigger;

import com.telrator.common.api.Schedule;

import java.util.Map;
import java.util.concurrent.BlockingQueue;

public class
    TriggerInfo
    implements Cloneable
{
    public int userId;
    public String userName;
    public Integer id;
    public String path;
    public short type;
    public boolean enabled;	// true if trigger is enabled
    public boolean impacted;	// true if trigger is impacted
    public String conditionType;
    public String actionType;
    public String frequency;
    public Map actionDef;
    public Schedule schedule;
    public int maxEventsQueued;
    /**
     * When set, TriggerWorkerThread runs the entry taken from this queue rather than the one it
     * was built with.
     */
    BlockingQueue<TriggerQueueEntry> blockingQueue;
    public String runServerId;
    public long runTime;
    public long endTime;
    public long successTime;
    public long failureTime;
    public String failureMessage;
    public int runCount;
    public int successCount;
    public int failureCount;
    public String handlingServer;
    public long handlingStart;

    public
    TriggerInfo( Integer id )
    {
        this.id = id;
    }

    protected Object
    clone()
    {
        try
        {
            // Object.clone copies fields shallowly, so a clone shares actionDef, schedule and
            // blockingQueue with the original.
            return super.clone();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

}
