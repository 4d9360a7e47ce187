/*
 * Bundles what a worker needs to run one action: user, action type, action definition, event, and
 * the owning trigger when there is one.
 */
package com.telrator.server.trigger;

import java.util.Map;

public class
    TriggerQueueEntry
{

    int userId;
    String actionType;
    Map actionDef;
    TriggerInfo ti;
    TriggerEvent event;

    public
    TriggerQueueEntry( TriggerInfo ti, TriggerEvent event )
    {
        this.ti = ti;
        this.event = event;
        userId = ti.userId;
        actionType = ti.actionType;
        actionDef = ti.actionDef;
    }

    public
    TriggerQueueEntry( int userId, String actionType, Map actionDef, TriggerEvent event )
    {
        // A null trigger marks a direct action, so TriggerWorkerThread uses no per-trigger queue
        // for it.
        ti = null;
        this.event = event;
        this.userId = userId;
        this.actionType = actionType;
        this.actionDef = actionDef;
    }

}
