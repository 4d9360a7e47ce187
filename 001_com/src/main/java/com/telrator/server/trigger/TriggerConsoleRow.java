/*
 * Holds one console table row for a trigger as TriggerConsoleData.getRows fills it in: a key, name
 * and parent path, a status value, the condition's display name, frequency, run times and a run
 * count.
 */
package com.telrator.server.trigger;

import com.telrator.data.console.ConsoleStatusValue;

import java.util.Date;

public class
TriggerConsoleRow
{
    /**
     * The trigger id as a string; TriggerConsoleData also copies it into the caller's key list.
     */
    private String           tableKey;
    private String           name;
    private String           path;
    private ConsoleStatusValue          status;
    private String           type;
    private String		     frequency;
    /**
     * Stays null unless the trigger is an enabled timer trigger with a positive next run time.
     */
    private Date		     nextTime;
    /**
     * This and lastSuccess stay null when the matching time is not positive.
     */
    private Date		     lastTime;
    private Date		     lastSuccess;
    private int				totalRuns;

    public String getTableKey() { return tableKey; }
    public void   setTableKey( String s ) { tableKey = s; }
    public String getName() { return name; }
    public void   setName( String s ) { name = s; }
    public String getPath() { return path;  }
    public void   setPath( String s ) { path = s; }
    public ConsoleStatusValue  getStatus() { return status; }
    public void   setStatus( ConsoleStatusValue s ) { status = s; }
    public String getType() { return type; }
    public void   setType( String s ) { type = s; }
    public String getFrequency() {return frequency; }
    public void   setFrequency(String t) { frequency = t; }
    public Date   getNextTime() { return nextTime; }
    public void   setNextTime(Date d) { nextTime = d; }
    public Date   getLastTime() { return lastTime; }
    public void   setLastTime(Date d) { lastTime = d; }
    public Date   getLastSuccess() { return lastSuccess; }
    public void   setLastSuccess(Date d) { lastSuccess = d; }
    public void   setTotalRuns(int i) { totalRuns = i; }
    public int    getTotalRuns() { return totalRuns; }
}
