/*
 * Sends data source events to ServerEvents, keyed by the data source path. It also keeps a
 * per-path record of whether a down or an up event was logged last, so an up event is logged only
 * after a down or for a path not yet seen. That record is a map that writers clone, change and
 * swap as a whole under DOWN_EVENTS_LOCK, so readers take the current reference without locking.
 * Up and down events also update the console row through DataSourceManager. Up, down, on, off and
 * modify events return -1, start events return the id from ServerEvents, and the other events
 * return the id they were given.
 */
package com.telrator.cdms.datasource;

import com.telrator.server.services.event.ServerEvents;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps logging of events for Data Source Framework
 *
 */
public class DataSourceEventLogger 
{

	/*
	 * Copy-on-write map of data source path to last logged down state
	 */
	final static String DOWN_EVENTS_LOCK = "L";
	/**
	 * Maps a path to Boolean.TRUE after a down event and to Boolean.FALSE after an up event; a
	 * path with no entry has nothing recorded, so its next up event is logged.
	 */
	static HashMap DS_DOWN_EVENTS = new HashMap();
	
	

	public static long logDataSourceUpEvent( DataSource dataSource)
	{
		long evtId = -1;
		String dsPath = getEventDsPath( dataSource );

		/*check if event already logged */
		boolean isFailure = false;
		// Reading the snapshot without the lock skips locking when FALSE is already recorded. The
		// check is repeated under the lock so that two concurrent callers cannot both log the same
		// up event.
		Map localRef = DS_DOWN_EVENTS;
		Object cached = localRef.get(dsPath); 
		/*Only if cache is empty log event, or we logged a failure */
		if (cached == null || Boolean.TRUE.equals(cached))
		{			
			synchronized( DOWN_EVENTS_LOCK )
			{
				Object current = DS_DOWN_EVENTS.get( dsPath );
				if (current == null || Boolean.TRUE.equals(current))
				{
					HashMap locMap = (HashMap) DS_DOWN_EVENTS.clone();	
				    locMap.put( dsPath, Boolean.FALSE);
				    DS_DOWN_EVENTS = locMap;
				    // Set only when this call changed the entry, so the event and the console
				    // update happen once per change and outside the lock. For example, down, up,
				    // up logs down, then up, and skips the last up because FALSE is stored.
				    isFailure = true;
				}
			}
			if( isFailure )
			{
				ServerEvents.logDataSourceUpEvent( dsPath, dataSource.getType() );
			

				DataSourceManager dsm = DataSourceManager.Provider.getInstance();
				dsm.setConsoleRowUpStatus( dataSource.getId() );
			}
		}
		return evtId;
	}


	public static long logDataSourceDownEvent( DataSource dataSource)
	{
		long evtId = -1;
		
		String dsPath = getEventDsPath( dataSource );
		// Down events are never suppressed; each one records TRUE so that the next up event is
		// logged.
		synchronized( DOWN_EVENTS_LOCK )
		{
			HashMap locMap = (HashMap) DS_DOWN_EVENTS.clone();	
			locMap.put( dsPath, Boolean.TRUE);
			DS_DOWN_EVENTS = locMap;
		}
			
		
		ServerEvents.logDataSourceDownEvent( dsPath, dataSource.getType() );
		
		 DataSourceManager dsm = DataSourceManager.Provider.getInstance();
		 dsm.setConsoleRowDownStatus( dataSource.getId() );
			
		return evtId;

	}
	
	
	
	public static long logDataSourceOnEvent( DataSource dataSource )
	{
		long evtId = -1;		
		
		ServerEvents.logDataSourceOnEvent( 
				getEventDsPath( dataSource ), dataSource.getType() );
		
		return evtId;
	}
	
	public static long logDataSourceOffEvent( DataSource dataSource)
	{
		long evtId = -1;		
		ServerEvents.logDataSourceOffEvent( 
				getEventDsPath( dataSource ), dataSource.getType() );

		return evtId;
	}
	
	public static long logDataSourceModifyEvent( DataSource dataSource
	) 
	{
		long evtId = -1;		
		ServerEvents.logDataSourceModifyEvent( 
				getEventDsPath( dataSource ), dataSource.getType() );

		return evtId;
	}
	
	public static long logDataSourceIntrospectStartEvent( 
		DataSource dataSource )
	{
		long evtId;		
		evtId = ServerEvents.logDataSourceIntrospectStartEvent(	
					getEventDsPath( dataSource ), dataSource.getType() );

		return evtId;
	}
	
	public static long logDataSourceIntrospectFailEvent(  
		DataSource dataSource,
		long evtId,
		Exception exception 
	)
	{			
		ServerEvents.logDataSourceIntrospectFailEvent( evtId, 
				getEventDsPath( dataSource ), dataSource.getType(),
				exception );
		
		return evtId;
	}
	
	public static long logDataSourceIntrospectSuccessEvent(
		DataSource dataSource,
		long evtId,
		String successMsg
	)
	{		
		ServerEvents.logDataSourceIntrospectSuccessEvent( evtId,  
			getEventDsPath( dataSource ), dataSource.getType(),successMsg );
		
		return evtId;
	}
	
	public static long logDataSourceIntrospectCancelEvent( 
		DataSource dataSource,
		long evtId
	)
	{		
		ServerEvents.logDataSourceIntrospectCancelEvent( evtId, 
			getEventDsPath( dataSource ), dataSource.getType() );
		
		return evtId;
	}
	

	public static long logDataSourceTestStart( 
		DataSource dataSource )
	{
		long evtId;		
		evtId = ServerEvents.logDataSourceTestStart( 
				getEventDsPath( dataSource ), dataSource.getType() );
		
		return evtId;
	}
	
	public static long logDataSourceTestSuccess( 
		DataSource dataSource,
		long evtId
	)
	{		
		ServerEvents.logDataSourceTestSuccess( evtId,
			getEventDsPath( dataSource ), dataSource.getType() );		

		return evtId;
	}
	
	public static long logDataSourceTestFail(  
		DataSource dataSource,
		long evtId
	)
	{			
		ServerEvents.logDataSourceTestFail( evtId,
			getEventDsPath( dataSource ), dataSource.getType() );
		
		return evtId;
	}
	
	/**
	 * Forgets the logged down state of the given data source.
	 * @param dataSource
	 */
	public static void deleteDataSource(DataSource dataSource)
	{
		// Once the entry is removed the path counts as unseen, so its next up event is logged.
		synchronized( DOWN_EVENTS_LOCK )
		{
			HashMap locMap = (HashMap) DS_DOWN_EVENTS.clone();
			locMap.remove( getEventDsPath( dataSource ) );
			DS_DOWN_EVENTS = locMap;
		}
	}
	
	/**
	 * Returns the data source path used in event records.
	 * @param dataSource
	 * @return
	 */
	private static String getEventDsPath( DataSource dataSource )
	{	
		return dataSource.getPathStr(); 
	}
}
