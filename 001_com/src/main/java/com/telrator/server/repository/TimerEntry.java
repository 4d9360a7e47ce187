/*
 * Plain holder for one timer's integer id and two long time values, all set by the constructor and
 * publicly mutable.
 */
package com.telrator.server.repository;

public class TimerEntry {

    public int  id;
    public long lastScheduledTime;
    public long lastRunTime;

    public TimerEntry(int id, long lastScheduledTime, long lastRunTime) {
        this.id = id;
        this.lastScheduledTime = lastScheduledTime;
        this.lastRunTime = lastRunTime;
    }
}
