/*
 * Keeps live statistics of data source requests in one shared instance. createRequest builds a
 * DataSourceRequestImpl with the next id and registers it, and the request's own setters then call
 * back into updateRequest and the byte methods. For each data source it keeps a
 * DataSourceRequestSummary counting requests, active requests and bytes, alongside global byte
 * totals. It also remembers each active request together with the summary it was counted in. All
 * maps and counters are concurrent types, so the callbacks can run from many threads.
 */
package com.telrator.cdms.datasource.util.mgmtconsole;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.common.config.ConfigValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DataSourceRequestManager
{
	//when this debug setting is on, no request statistics are collected
	private static ConfigValue turboCv = ConfigValue.get("/server/config/debug/disableAllConnectionSafetyChecks");

	private static DataSourceRequestManager INSTANCE = new DataSourceRequestManager();
    /**
     * Ids start at 1 and come from an int counter widened to a long, so after Integer.MAX_VALUE
     * requests they continue as negative values.
     */
    private static AtomicInteger REQUEST_ID = new AtomicInteger(1);

	//map <dsId, summary>
	private ConcurrentMap<Integer, DataSourceRequestSummary> summaries;

	//map <requestId, activeRequest>
	private ConcurrentMap<Long, DataSourceRequest> activeReqs;

	//map <requestId, summary the active request was counted in>
	private ConcurrentMap<Long, DataSourceRequestSummary> activeSums = new ConcurrentHashMap<Long, DataSourceRequestSummary>();
	
	private AtomicLong bytesInTot = new AtomicLong();
	private AtomicLong bytesOutTot = new AtomicLong();
	
	private DataSourceRequestManager()
	{
		this.summaries = new ConcurrentHashMap<Integer, DataSourceRequestSummary>();
		this.activeReqs = new ConcurrentHashMap<Long, DataSourceRequest>();
	}
	

	public static DataSourceRequestManager getInstance()
	{
		return INSTANCE;
	}

	long getNextRequestID()
	{
        return REQUEST_ID.getAndIncrement();
    }

    public DataSourceRequest createRequest(DataSource ds, byte action) 
    {
    	return createRequest(ds, action, null, 0, 0);
    }
    
    public DataSourceRequest createRequest(DataSource ds, byte action, long bytesIn) 
    {
    	return createRequest(ds, action, null, bytesIn, 0);
    }
    
    public DataSourceRequest createRequest(DataSource ds, byte action, String requestStr, long bytesIn) 
    {
    	return createRequest(ds, action, requestStr, bytesIn, 0);
    }
    
    public DataSourceRequest createRequest(DataSource ds, byte action, String requestStr, long bytesIn, long bytesOut) 
    {
    	long current = System.currentTimeMillis();
    	// The request string is set before registration, so modifiedTime already has a value when
    	// the request is counted.
    	DataSourceRequest req = new DataSourceRequestImpl(getNextRequestID(), ds.getId(), action, bytesIn, bytesOut, current);
    	req.setRequestString(requestStr);
		insertRequest(req);
		
		return req;
	}
    
    
    //returns all the summaries; since is not used for filtering
    public List<DataSourceRequestSummary> loadRequestSummary(long since) throws DataSourceException 
    {
    	
		return new ArrayList<DataSourceRequestSummary>(summaries.values());
	}
    
    //clears the summaries only
    public void deleteAllRequests() 
    {
    	// Only the per-data-source summaries are removed; global byte totals and the
    	// active-request maps stay. Requests still active therefore lower the summary they were
    	// counted in, not one created by later requests.
    	summaries.clear();
	}
    
    
    public long getTotalBytesIn() {
		return this.bytesInTot.get();
	}
    
    public long getTotalBytesOut() {
    	return this.bytesOutTot.get();
	}
    
	

	//DataSource Request Callbacks
	void insertRequest(DataSourceRequest request) 
	{
		if(turboCv.getBoolean())
			return;
		
		DataSourceRequestSummary sum = null;
		Integer dsId = request.getDsId();
		sum = summaries.get(dsId);
		if(sum == null)
		{
			sum = new DataSourceRequestSummary(dsId);
			// putIfAbsent settles a race between two threads creating the first summary for a data
			// source: the losing thread adopts the winner's object, so no counts are lost.
			DataSourceRequestSummary existing = summaries.putIfAbsent(dsId, sum);
			if(existing != null)
				sum = existing;
		}
		
		activeSums.put(request.getId(), sum);
		activeReqs.put(request.getId(), request);
		
		this.bytesInTot.addAndGet(request.getBytesIn());
		this.bytesOutTot.addAndGet(request.getBytesOut());
		sum.incrTotalRequest();
		sum.incrTotalActiveRequest();
		sum.incrTotalBytesIn(request.getBytesIn());
		sum.incrTotalBytesOut(request.getBytesOut());
	}
	
	void updateRequest(DataSourceRequest request)
	{
		if(turboCv.getBoolean())
			return;
		
		// Only a final status ends a request, and both removals must succeed before the active
		// count is lowered. A request unknown here, for example one created while statistics were
		// off, changes nothing.
		if(request.getStatus() == 1 || request.getStatus() == -1)
		{
			// The summary the request was counted in at insert is the one lowered.
			DataSourceRequestSummary sum = activeSums.remove(request.getId());
			DataSourceRequest activeReq = activeReqs.remove(request.getId());
			
			if(sum != null && activeReq != null)
				sum.decrTotalActiveRequest();
		}
	}

	void incrTotalBytesIn(DataSourceRequest request, long in)
	{
		if(turboCv.getBoolean())
			return;
		
		DataSourceRequestSummary sum = null;
		Integer dsId = request.getDsId();
		
		// Bytes go to the summary currently mapped for the data source. After deleteAllRequests
		// this may not be the summary the request was counted in, or there may be none, in which
		// case only the global total rises.
		sum = summaries.get(new Integer(dsId));
		
		bytesInTot.addAndGet(in);
		if(sum != null)
			sum.incrTotalBytesIn(in);
	}
	
	void incrTotalBytesOut(DataSourceRequest request, long out)
	{
		if(turboCv.getBoolean())
			return;
		
		Integer dsId = request.getDsId();
		DataSourceRequestSummary sum = summaries.get(dsId);
		
		bytesOutTot.addAndGet(out);
		if(sum != null)
			sum.incrTotalBytesOut(out);
	}
}
