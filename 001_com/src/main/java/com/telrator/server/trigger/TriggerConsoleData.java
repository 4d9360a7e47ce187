/*
 * Builds the console's trigger table and health summary. getRows reads the triggers from the
 * TriggerManager singleton, turns each one of type 12 into a TriggerConsoleRow with a status
 * value, and tallies row severities into severityCounts. getStatus adds the manager's failure
 * count to the last tally and passes the array to Console to get an aggregate status. With force
 * false it uses whatever the most recent getRows left in the tallies.
 */
package com.telrator.server.trigger;

import com.telrator.common.api.Schedule;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.console.ConsoleDataType;
import com.telrator.data.console.ConsoleStatusValue;
import com.telrator.server.console.Console;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

// This class is the console provider of trigger row data.
public class
TriggerConsoleData
 implements TriggerConsoleInterface {

    private static Logger logger = Logger.getLogger(TriggerConsoleData.class);
    /**
     * Indexed by severity: 0 disabled, 1 up, 2 configError, 3 down or an unknown status.
     */
    int[] severityCounts = new int [4];

    public Console.AggregateStatus
	getStatus() {
	return getStatus(true);
    }

    public Console.AggregateStatus
	getStatus(boolean force) {
	// The returned rows are discarded; the call is made only to refill severityCounts.
	if (force)
	    getRows(0, 0, new ArrayList());

	// count any lost events as failures
	severityCounts[3] += TriggerManager.Provider.getInstance().getFailureCount();
	return Console.calculateAggregateStatus(severityCounts);
    }

    public int
    totalTriggersExecuted() 
    {
	return TriggerManager.Provider.getInstance().getRunCount();
    }

    public int
    totalFailedExecutions() 
    {
	// Derived by subtraction: 10 runs with 7 successes gives 3.
	return TriggerManager.Provider.getInstance().getRunCount()
	    - TriggerManager.Provider.getInstance().getSuccessCount();
    }


    public ConsoleStatusValue
        createStatusValue(String status) {
	ResourceBundle rb = Console.getResourceBundle(Locale.US);
	String prefix = "4.table.column.status.desc."; 
	String desc = rb.getString(prefix+status); 
	if (desc==null) desc=rb.getString(prefix+"failed"); //if the key changes this will be the fallback
        if ("down".equalsIgnoreCase(status))
            return ConsoleDataType.DATA_TYPE_STATUS.createStatusValue(3, desc);
        if ("disabled".equalsIgnoreCase(status))
            return ConsoleDataType.DATA_TYPE_STATUS.createStatusValue(0, desc);
        if ("up".equalsIgnoreCase(status))
            return ConsoleDataType.DATA_TYPE_STATUS.createStatusValue(1, desc);
        if ("configError".equalsIgnoreCase(status))
            return ConsoleDataType.DATA_TYPE_STATUS.createStatusValue(2, desc);
        // Any other status is logged and given severity 3, the same as down.
        logger.log("Invalid status=" + status + " given for request defaulting to request error status");
        return ConsoleDataType.DATA_TYPE_STATUS.createStatusValue(3, desc);
    }
	
    public List
	getRows(int maxHistory, long lastUpdate, List keys)
    {
	ArrayList al = new ArrayList();
	for (int i = 0; i < severityCounts.length; i++)
	    severityCounts[i] = 0;
	List triggers = TriggerManager.Provider.getInstance().getTriggers();
	for (int ii = 0; ii < triggers.size(); ii++)
	{
	    TriggerInfo ti = (TriggerInfo)triggers.get(ii);
	    // Triggers of any other type are skipped and add nothing to severityCounts.
	    if (ti.type == 12)
	    {
		TriggerConsoleRow cr = new TriggerConsoleRow();
		cr.setTableKey("" + ti.id);
		Path path = new Path(ti.path);
		cr.setName(path.getName());
		cr.setPath(path.getParent());
		if (ti.enabled) 
                {
                    // Impacted takes precedence over run times. Otherwise an enabled trigger is
                    // down when it has failed and its last success is not later: success 100 and
                    // failure 200 gives down, success 300 gives up, and failure 0 always gives up.
                    if (ti.impacted)
                        cr.setStatus(createStatusValue("configError"));
                    else
                        cr.setStatus(ti.successTime <= ti.failureTime && ti.failureTime > 0 ? createStatusValue("down") : createStatusValue("up"));
                } 
                else 
                {
                    cr.setStatus(createStatusValue("disabled"));
                }
		// The severity indexes the array directly, so it must lie between 0 and 3.
		severityCounts[cr.getStatus().getSeverity()]++;
		cr.setType(TriggerManager.Provider.getInstance().getConditionDisplayName(ti.conditionType));
		cr.setFrequency(ti.frequency);
                if ("TIMER".equals(ti.conditionType))
                {
                    Schedule s = ti.schedule;
                    // The next run is only shown for enabled timer triggers with a positive
                    // scheduled time.
                    if (s.getNextRunTime() > 0 && ti.enabled)
                        cr.setNextTime(new Date(s.getNextRunTime()));
                }
		if (ti.runTime > 0) cr.setLastTime(new Date(ti.runTime));
		if (ti.successTime > 0) cr.setLastSuccess(new Date(ti.successTime));
                cr.setTotalRuns(ti.runCount);

		al.add(cr);
	    }
	}
	// Keys are added in the same order as the rows in the returned list.
	if (keys != null) {
	    Iterator iter = al.iterator();
	    while(iter.hasNext()) {
		TriggerConsoleRow row = (TriggerConsoleRow) iter.next();
		keys.add(row.getTableKey());
	    }
	}
	return al;
    }
}
