/*
 * Watches flushed events for three patterns and raises system events through SystemEventCondition:
 * more than 10 error-severity events in 10 minutes, more than 10 events with snmpId 20700 in 10
 * minutes, and more than 10000 events with snmpId 20100 over ten one-minute buckets. All state is
 * static and shared across calls; when the caller is EventLogger.flushEvents, its guard keeps
 * calls from overlapping. A single event can feed more than one pattern.
 */
package com.telrator.server.event;

import com.telrator.common.event.EventConstants;
import com.telrator.server.trigger.SystemEventCondition;

import java.util.concurrent.ConcurrentLinkedQueue;

public class TriggerableEventWatcher
{
	/**
	 * Holds timestamps of recent qualifying events, oldest at the head, trimmed against the flush
	 * time.
	 */
	private static ConcurrentLinkedQueue<Long> errorEventQ = new ConcurrentLinkedQueue<Long>();
	private static ConcurrentLinkedQueue<Long> failedLoginEventQ = new ConcurrentLinkedQueue<Long>();
	/**
	 * Holds closed per-minute request counts, at most 10, whose sum is
	 * requestCountInLast10Minutes.
	 */
	private static ConcurrentLinkedQueue<Long> requestEventQ = new ConcurrentLinkedQueue<Long>();
	private static long requestCountInLast10Minutes		= 0;
	private static long requestCountInLastMinute		= 0;
	private static long timestampOfLastMinute           = 0;

	public static void watchEvent( final EventEntry ee, final long now )
	{
		// severity id 2 and above are errors
		if ( EventConstants.getSeverityId( ee.getSeverity() ) >= 2 )
		{
			watchErrorEvent( ee, now );
		}

		if ( ee.getSnmpId() == 20700 )
		{
			watchLoginFailure( ee, now );
		}

		if ( ee.getSnmpId() == 20100 )
		{
			watchRequestLimit( ee, now );
		}
	}

	private static void watchRequestLimit( final EventEntry ee, final long now )
	{
		requestCountInLastMinute ++;

		// roll the per-minute count once the last stamp is older than 1 minute
		if( ee.getTime() - 1 * 60 * 1000 > timestampOfLastMinute )
		{
			timestampOfLastMinute = ee.getTime();
			// Once 10 buckets are held, the oldest is dropped from the sum before the new one is
			// added; a sum of 9500 with an oldest bucket of 800 and a new one of 1400 gives 10100,
			// which exceeds 10000.
			requestCountInLast10Minutes -= requestEventQ.size() >= 10 ? requestEventQ.poll() : 0;
			requestCountInLast10Minutes += requestCountInLastMinute;
			requestEventQ.add( requestCountInLastMinute );
			requestCountInLastMinute = 0;
		}

		int errorLimit = 10000;

		if ( errorLimit < requestCountInLast10Minutes )
		{
			String[] keys =
				new String[] { "Number of Requests", "Minutes" };
			String[] values =
				new String[] { Long.toString( requestCountInLast10Minutes ), Integer.toString( 10 ) };
			SystemEventCondition.generateEvents( "RequestsSpike", keys, values );
			// After a spike the window restarts from zero, so another spike needs a fresh 10000
			// requests.
			requestEventQ.clear();
			requestCountInLast10Minutes = 0;
		}


	}

	private static void watchLoginFailure( final EventEntry ee, final long now )
	{
		int errorLimit = 10;
		int errorMinutes = 10;
		failedLoginEventQ.add( ee.getTime() );

		Long oldTime = null;
		// The cutoff uses the flush time, so a flush at minute 30 keeps failures stamped at minute
		// 20 or later.
		long oldTimeLimit = now - errorMinutes * 60 * 1000;

		while ( (oldTime = failedLoginEventQ.peek()) != null && oldTime < oldTimeLimit )
		{
			failedLoginEventQ.poll();
		}

		// The event is raised when the 11th entry lands in the window; since the queue is not
		// cleared, every further failure inside the window raises it again.
		if ( errorLimit < failedLoginEventQ.size() )
		{
			String[] keys =
				new String[] { "Number of Failed Logins", "Minutes" };
			String[] values =
				new String[] { Integer.toString( failedLoginEventQ.size() ), Integer.toString( errorMinutes ) };
			SystemEventCondition.generateEvents( "FailedLoginSpike", keys, values );
		}
	}

	private static void watchErrorEvent( final EventEntry ee, final long now )
	{
		int errorMinutes = 10;
		int errorLimit = 10;
		errorEventQ.add( ee.getTime() );

		Long oldTime = null;
		long oldTimeLimit = now - errorMinutes * 60 * 1000;

		while ( (oldTime = errorEventQ.peek()) != null && oldTime < oldTimeLimit )
		{
			errorEventQ.poll();
		}

		// Same rule as for failed logins: more than 10 errors within the window, raised again for
		// each further one.
		if ( errorLimit < errorEventQ.size() )
		{
			String[] keys =
				new String[] { "Number of Errors", "Minutes" };
			String[] values =
				new String[] { Integer.toString( errorEventQ.size() ), Integer.toString( errorMinutes ) };
			SystemEventCondition.generateEvents( "ErrorsSpike", keys, values );
		}
	}
}
