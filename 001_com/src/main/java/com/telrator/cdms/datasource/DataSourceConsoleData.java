/*
 * Holds the rows and totals shown on the data source console. From them it derives an overall
 * status, a status value for a status string, the rows with their table keys, and the next run of
 * the test-all schedule. The row status strings DISABLED, UP, NOT TESTED and DOWN map to levels 0,
 * 1, 2 and 3, and getStatus and createStatusValue both use that mapping.
 */
package com.telrator.cdms.datasource;

import com.telrator.common.api.Schedule;
import com.telrator.common.logging.Logger;
import com.telrator.data.console.ConsoleDataType;
import com.telrator.data.console.ConsoleStatusValue;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.console.Console;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Trigger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DataSourceConsoleData implements DataSourceConsoleInterface
{
	private static Logger logger = Logger.getLogger( DataSourceConsoleData.class );
	
	/**
	 * Holds DataSourceConsoleRow objects; getStatus and getRows cast each element to that type, so
	 * an element of any other type fails with a ClassCastException.
	 */
	List consoleRows = new ArrayList();
	
	int totReq;
	int totActiveReq;
	long totBytesIn;
	long totBytesOut;
	
    public Console.AggregateStatus getStatus()
    {
        // Counts rows per level. Matching here is case-sensitive, so a status spelled any other
        // way is not counted. For rows UP, UP, DOWN the array is {0, 2, 0, 1}.
        int[] severity = new int[4];
        
        Iterator iter = consoleRows.iterator();
        
        while (iter.hasNext())
        {
	    DataSourceConsoleRow row = (DataSourceConsoleRow) iter.next();
	    
	    if ( "DISABLED".equals( row.getStatus() ) )
	    {
	    	severity[0]++;
	    }
	    else if ( "UP".equals( row.getStatus() ) )
	    {
	    	severity[1]++;
	    }
	    else if( "DOWN".equals( row.getStatus() ) )
	    {
	    	severity[3]++;
	    }
	    else if ( "NOT TESTED".equals( row.getStatus() ) )
	    {
	    	severity[2]++;
	    }
        }
    	
        return Console.calculateAggregateStatus( severity );
    }
	
	public int totalRequests()
	{
		return totReq;
	}

	public int activeRequests()
	{
		return totActiveReq;
	}

	public long bytesIn()
	{
		return totBytesIn;
	}

	public long bytesOut()
	{
		return totBytesOut;
	}
	

	public ConsoleStatusValue createStatusValue( String status)
	{
		
		// All four values are built on every call. Matching ignores case, so "up" gives UP, while
		// a null or unknown status is logged and mapped to DOWN.
		ConsoleStatusValue down = ConsoleDataType.DATA_TYPE_STATUS.createStatusValue( 3, "DOWN");
	 	ConsoleStatusValue disabled = ConsoleDataType.DATA_TYPE_STATUS.createStatusValue( 0, "DISABLED");
	 	ConsoleStatusValue notTested = ConsoleDataType.DATA_TYPE_STATUS.createStatusValue( 2, "NOT TESTED");
	 	ConsoleStatusValue up = ConsoleDataType.DATA_TYPE_STATUS.createStatusValue( 1, "UP");		

		if ( "DOWN".equalsIgnoreCase( status ) )
		{
			return down;
		}
		else if( "DISABLED".equalsIgnoreCase( status ) )
		{
			return disabled;
		}
		else if( "NOT TESTED".equalsIgnoreCase( status ) )
		{
			return notTested;
		}
		else if( "UP".equalsIgnoreCase( status ) )
		{
			return up;
		}
		logger.log("Invalid status="+status+" given for datasource defaulting to datasource down status");
		return down;
	}
	
	public List getRows( int rowLimit, long duration, List tableKeyCollector)
	{
		// With a collector, each row's table key is appended in list order; the returned list is
		// the field itself, so a caller's changes alter these rows.
		if( tableKeyCollector != null )
		{
	       Iterator iter = consoleRows.iterator();
	       
	       while (iter.hasNext()) 
	       {
	       	  DataSourceConsoleRow row = (DataSourceConsoleRow) iter.next();
	          tableKeyCollector.add( row.getTableKey() );
	       }
		}
		
		return consoleRows;
		
	}

	public Date getNextSchedule( RepositoryConnection repositoryContext )
	{
		// Returns null when there is no test-all trigger, the trigger has no schedule, or the next
		// run time is 0; otherwise the time is read as epoch milliseconds.
		Trigger trigger = DataSourceApi.getTestAllTrigger( repositoryContext, false );
		if (trigger == null)
		{
			return null;
		}
		Schedule schedule = trigger.getConditionSchedule();
		if (schedule == null)
		{
			return null;
		}
		long next = schedule.getNextRunTime();
		if (next == 0)
		{
			return null;
		}
		else
		{
			return new Date( next );
		}
	}
}
