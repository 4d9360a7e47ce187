/*
 * Declares what the data source console reads: request and byte totals, an overall status, a
 * status value for a status string, and the rows with their table keys.
 */
package com.telrator.cdms.datasource;

import com.telrator.data.console.ConsoleStatusValue;
import com.telrator.server.console.Console;

import java.util.List;

public interface DataSourceConsoleInterface {

    public int totalRequests();
    public int activeRequests();
    
    public long bytesIn();
    public long bytesOut();

    public Console.AggregateStatus getStatus();

    public ConsoleStatusValue createStatusValue( String statusStr );

    public List getRows( int rowLimit, long duration, List keyCollector);
}
