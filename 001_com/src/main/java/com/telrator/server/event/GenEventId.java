package com.telrator.server.event;

/**
 * Generate an event id.  The id is a unique timestamp shifted left by 2 bits, combined with the module id bits
 */
public class GenEventId
{
	private static long previousTimestamp = System.currentTimeMillis();

	public static final int MONITOR_ID 	= 0;
	public static final int SERVER_ID 	= 1;

	public static final long[] ID_ARRAY	= { 0, 1, 16, 17 };			// used to tell server event ids from monitor event ids

	/**
	 * Generate an event id.  The id is a unique timestamp shifted left by 2 bits, combined with the module id bits
	 */
	public static synchronized long genId( final int moduleId ) throws Exception
	{
		long time = System.currentTimeMillis();
		long l = 0;

		if (!(moduleId == MONITOR_ID || moduleId == SERVER_ID))
		{
			throw new IllegalArgumentException("Invalid moduleId=" + moduleId + " specified to generate event id");
		}

		if( time > previousTimestamp )
			l = time;
		else
			l = ++previousTimestamp;

		previousTimestamp = l;
		// E.g. time 1000 for module 1 gives (1000 << 2) | 1 = 4001. Module 0 gives 4000.
		l = l << 2;
		l |= ID_ARRAY[moduleId];				// event id's are unique across monitor and server id counters

		if( l < 0 )
			throw new IllegalArgumentException( "Generated an invalid event id=" + l );

		return l;
	}
}
