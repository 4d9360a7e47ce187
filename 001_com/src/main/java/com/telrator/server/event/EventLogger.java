/*
 * Collects server events into an in-memory queue and delivers them in batches to a fixed list of
 * handlers; it also feeds a second queue that a monitor collector drains while monitoring is
 * enabled. Callers create entries through event(), which looks up severity, status and description
 * from the snmpId, stamps a generated id and enqueues the entry. A daemon timer task calls
 * flushEvents, which drains the queue, gives each handler the entries its exposure check accepts,
 * advances periodic purging and passes every entry to TriggerableEventWatcher. setModuleId must
 * run before initEventHandlers and before any event, because the log handler captures the id when
 * it is created and id generation rejects the default -1.
 */
package com.telrator.server.event;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.config.NewConfig;
import com.telrator.common.event.EventConstants;
import com.telrator.common.services.security.IdentityService;
import com.telrator.server.license.LicenseChangeListener;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.module.ModuleManager;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.request.ServerProfile;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class EventLogger
{
	/**
	 * Default -1 is rejected by GenEventId.genId, which accepts only 0 or 1, so every event fails
	 * until setModuleId sets a valid id.
	 */
	private int moduleId = -1;

	/**
	 * Entries handed to purging handlers since the last purge; sendEvents compares it with the
	 * purgeFrequency setting and purgeEvents resets it.
	 */
	private AtomicInteger purgeCounter = new AtomicInteger();

	private BlockingQueue<EventEntry> eventQ = new LinkedBlockingQueue<EventEntry>();
	/**
	 * Receives the same EventEntry objects as eventQ, but only while eventMonitoringEnabled is
	 * true; flushMonitorEvents drains it and it is cleared when monitoring turns off.
	 */
	private BlockingQueue<EventEntry> monitorEventQ = new LinkedBlockingQueue<EventEntry>();

	private EventHandler eventHandlers[];
	private Timer timer;

	/**
	 * Makes flushEvents non-reentrant: a flush that starts while another is running returns at
	 * once and leaves the queue for the next run.
	 */
	private AtomicBoolean flushInProgress = new AtomicBoolean();
	/**
	 * Stays false unless initEventHandlers is given a non-null ModuleManager, so with the
	 * no-argument overload monitoring is never enabled.
	 */
	private AtomicBoolean monitorLicenseValid = new AtomicBoolean();
	private AtomicBoolean eventMonitoringEnabled = new AtomicBoolean();
	private boolean eventMonitorCollectorRunning;

	public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");

	/** The shared formatter is not thread-safe, so every use goes through its lock. */
	public static String format( final Date d )
	{
		synchronized( sdf ) { return sdf.format( d ); }
	}

	/**
	 * Renders the full stack trace into a string so log() can print it as one message.
	 */
	private static String toString( final Throwable t )
	{
		final StringWriter swr = new StringWriter();
		final PrintWriter wr = new PrintWriter( swr );
		t.printStackTrace( wr );
		wr.flush();
		final String s = swr.toString();
		wr.close();
		return s;
	}

	public static void log( final Throwable t )
	{
		final Date d = new Date (System.currentTimeMillis());
		System.out.println( "ERROR " + format( d ) + " EventLogger -\n" + toString( t ) );
	}

	public static void log( final String s )
	{
		final Date d = new Date (System.currentTimeMillis());
		System.out.println( "ERROR " + format( d ) + " EventLogger - " + s );
	}

	/**
	 * Holder class: the instance is created on the first getInstance call, and JVM class
	 * initialization makes that creation happen once even under concurrent first calls.
	 */
	private static final class Singleton
	{
		static final EventLogger instance = new EventLogger();
	}

	public static EventLogger getInstance()
	{
		return Singleton.instance;
	}

	private EventLogger()
	{
		super();
		moduleId = -1;
		timer = null;
	}

	public void setModuleId( final int mi )
	{
		moduleId = mi;
	}

	@SuppressWarnings("UnusedDeclaration")
	public int getModuleId()
	{
		return moduleId;
	}


	public void initEventHandlers()
	{
		initEventHandlers(null);
	}


	/**
	 * The order of this list fixes delivery order in sendEvents: database, log file, SNMP, then
	 * the optional custom handler. A failure reading the custom-logging flag drops only that
	 * handler.
	 */
	public void initEventHandlers( final ModuleManager moduleManager )
	{
		final List<EventHandler> l = new ArrayList<EventHandler>();

		l.add( new DbEventHandler() );
		l.add( new LogEventHandler( moduleId ) );
		l.add( new SnmpEventHandler() );
		try
		{
			if( NewConfig.getBoolean( "/server/event/logging/custom/enableCustomLogging" ) )
				l.add( new CustomEventHandler() );
		}
		catch( final Exception e )
		{
			log( e.getMessage() );
			log( "Disabling custom event dispatching" );
		}

		eventHandlers = l.toArray( new EventHandler[l.size()] );

		// Each call creates and starts a new Timer.
		createFlushTask();

		if (moduleManager != null)
		{
			// Compute the initial monitor license state and keep track of any runtime change to it
			final LicenseManager lm = (LicenseManager)LicenseManager.Provider.getInstance();
			monitorLicenseValid.set(lm.isMonitorValid());

			lm.registerListener(new LicenseChangeListener()
			{
				@Override
				public void licenseChange()
				{
					final boolean b = ((LicenseManager)LicenseManager.Provider.getInstance()).isMonitorValid();
					monitorLicenseValid.set(b);
					updateEventMonitorEnabling();
				}
			} );
		}

		// whether this collector should run or not
		NewConfig.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if( "/monitor/collector/event/enable".equals( evt.getPropertyName() ) ||
					"/monitor/collector/traffic/enableTrafficMonitoring".equals( evt.getPropertyName() ) ||
					"/monitor/collector/enabled".equals( evt.getPropertyName() ) )
				{
					updateEventMonitorEnabling();
				}
			}
		});

		// Computes the initial state now that the listeners are registered, since neither listener
		// fires until something changes.
		updateEventMonitorEnabling();
	}


	public void setEventMonitorCollectorRunning( final boolean eventMonitorCollectorRunning )
	{
		// Only a real change triggers recomputation, so repeated calls with the same value do
		// nothing.
		if( this.eventMonitorCollectorRunning != eventMonitorCollectorRunning )
		{
			this.eventMonitorCollectorRunning = eventMonitorCollectorRunning;
			updateEventMonitorEnabling();
		}
	}


	/**
	 * Calculate whether the event monitor is to be enabled or not.
	 */
	private void updateEventMonitorEnabling()
	{
		// All of these must hold: event or traffic monitoring on, a valid monitor license, the
		// collector enabled in configuration, and the collector reported running. For example, a
		// valid license with the collector stopped gives false.
		boolean b = (NewConfig.getBoolean("/monitor/collector/event/enable")
				|| NewConfig.getBoolean("/monitor/collector/traffic/enableTrafficMonitoring")) &&
                monitorLicenseValid.get() &&
				NewConfig.getBoolean("/monitor/collector/enabled") &&
				this.eventMonitorCollectorRunning;

		final boolean oldEnabling = eventMonitoringEnabled.getAndSet(b);

		// The monitor queue is emptied only on a true-to-false transition, so entries queued while
		// monitoring was on are not handed to the collector after it is re-enabled.
		if (oldEnabling != b && b == false)
		{
			final long start = ServerProfile.currentTimeMillis();
			monitorEventQ.clear();
			if (ServerProfile.isDetailedProfilingOn()) ServerProfile.setTime("event.clearMonitorEventQueue", System.currentTimeMillis() - start);
		}
	}


	private void createFlushTask()
	{
		int flushPeriod;

		try
		{
			// The setting is in seconds, so 30 becomes a 30000 ms period. Any failure reading it
			// falls back to 15 s.
			flushPeriod = NewConfig.getInteger( "/server/event/logging/database/flushPeriod" ) * 1000;
		}
		catch( final Exception e )
		{
			log(e);
			log( "defaulting flush period to 15 seconds" );
			flushPeriod = 15 * 1000;
		}

		final FlushTask flushTask = new FlushTask();
		// Runs on a daemon thread, so the timer does not keep the JVM alive.
		timer = new Timer("Event Log Flush Timer", true);
		// The first flush comes after 15 s whatever the setting, then one every flushPeriod ms;
		// Timer rejects a non-positive period, so the setting must be above zero.
		timer.scheduleAtFixedRate( flushTask, 15000, flushPeriod );
	}

	public void cancelTasks()
	{
		if( timer != null )
			timer.cancel();
	}

	public int getExposureId ( final String s )
	{
		// Null, empty or single-space text means no exposure is configured and yields -1.
		if( s == null || "".equals( s ) || " ".equals( s ) )
			return -1;

		// The first EXPOSURE entry is checked before the last, so text containing both yields 0;
		// only text matching neither is parsed into flags.
		int idx = s.indexOf( EventConstants.EXPOSURE[0] );

		if( idx != -1 )
			return 0;

		idx = s.indexOf( EventConstants.EXPOSURE[EventConstants.EXPOSURE.length - 1] );

		if( idx != -1 )
			return 15;
		else
            return EventConstants.getExposureFlags( s );
	}

	/**
	 * Get the exposure flags configured for the given event id (snmpId).
	 *
	 * @param snmpId
	 * @return The configured exposure flags, or -1 if the event has no config key
	 * @throws Exception
	 */
	public int getExposureLevel( final int snmpId ) throws Exception
	{
		final String key = EventConstants.getConfigKey( snmpId );

		// A blank key yields -1 without reading any configuration value.
		if( key == null || "".equals( key ) || " ".equals( key ) )
			return -1;
		else {
			return getExposureId( NewConfig.getString( key ) );
        }
	}


	private long genEventId() throws Exception
	{
		try
		{
			return GenEventId.genId( moduleId );
		}
		catch( final Throwable t )
		{
			// Any throwable from id generation, including one caused by an invalid module id,
			// becomes a CompositeRuntimeException carrying its message.
			throw new CompositeRuntimeException( new Throwable( "EventLogger: event id not generated. " + t.getMessage() ) );
		}
	}


	/**
	 * Log an event.
	 * @return The eventId
	 */
	public long event( final int snmpId, final long parentId, final int typeId, final int exposure, final String[] attrKeys, final String[] attrValues )
		throws Exception
	{
		// The user comes from the current identity context, and it must not be -1 or the next
		// overload throws.
		return event( snmpId, parentId, IdentityService.Provider.getInstance().getUserIdInContext(), typeId, exposure, attrKeys, attrValues );
	}

	public long event( final int snmpId, final long parentId, final int userId, final int typeId, final int exposure, final String[] attrKeys, final String[] attrValues )
		throws Exception
	{
		if (userId == -1)
			throw new IllegalStateException("User ID for event cannot be -1");

		final String severity = EventConstants.getEventSeverity( snmpId );
		final String status = EventConstants.getEventStatus( snmpId );
		final String description;

		// With attribute values, the description is built from them; a null result from either
		// form rejects the event before it is queued.
		if( attrValues != null )
			description = EventConstants.getEventDescription( snmpId, attrValues );
		else
			description = EventConstants.getEventDescription( snmpId );

		if( description == null )
			throw new Exception( "Invalid description found for snmpId=`" + snmpId + "`" );

		return enqueueEvent( severity, typeId, status, parentId, description, userId, attrKeys, attrValues, snmpId, exposure );
	}


	private long enqueueEvent( final String severity, final int typeId, final String status,
								final long parentId, final String description, final int userId,
								final String[] attrKeys, final String[] attrValues, final int snmpId, final int exposure )
	 throws Exception
	{
		final long time = System.currentTimeMillis();
		final long eventId = genEventId();

		final EventEntry ee = new EventEntry();
		ee.setEventId( eventId );
		ee.setSeverity( severity );
		ee.setTypeId( typeId );
		ee.setStatus( status );
		// A parentId of -1 makes the event its own parent, so a root event with id N gets parentId
		// N.
		if( parentId == -1 )
			ee.setParentId( eventId );
		else
			ee.setParentId( parentId );
		ee.setDescription( description );
		ee.setUserId( userId );
		ee.setTime( time );
		ee.setAttributeKeys( attrKeys );
		ee.setAttributeValues( attrValues );
		ee.setSnmpId( snmpId );
		ee.setExposure( exposure );
		final long eqStart = ServerProfile.currentTimeMillis();
		eventQ.add( ee );
		if (ServerProfile.isDetailedProfilingOn()) ServerProfile.setTime("event.enqueue.eventQ", System.currentTimeMillis() - eqStart);

		// The monitoring flag is read per event, so entries queued before a change keep the
		// destination that applied when they were queued.
		if (eventMonitoringEnabled.get() == true)
		{
			final long addMqStart = ServerProfile.currentTimeMillis();
			monitorEventQ.add( ee );
			if (ServerProfile.isDetailedProfilingOn()) ServerProfile.setTime("event.enqueue.monitor", System.currentTimeMillis() - addMqStart);
		}

		if (ServerProfile.isDetailedProfilingOn()) ServerProfile.setTime("event.enqueue.total", System.currentTimeMillis() - time);

		return eventId;
	}


	public void flushEvents() throws Exception
	{
		// If already flushing, bail.
		if (flushInProgress.compareAndSet(false, true) == false)
			return;

		final long start = ServerProfile.currentTimeMillis();
 		// drainTo takes only what is queued at this moment; events added during the flush wait for
 		// the next run.
 		final List<EventEntry> qList = new ArrayList<EventEntry>(eventQ.size());
		// When nothing is queued, the guard is released and the method returns without calling
		// handlers or the watcher.
		if (eventQ.drainTo(qList) == 0)
		{
			flushInProgress.set(false);
			return;
		}

		try
		{
			sendEvents( qList );
			final long now = System.currentTimeMillis();
			// The watcher sees every drained entry, whichever handlers accepted it, but only if
			// sendEvents returned normally; all entries share one "now".
			for( final EventEntry event : qList )
				TriggerableEventWatcher.watchEvent( event, now );
		}
		finally
		{
			// Releasing the guard in finally keeps a failed flush from blocking every later one.
			flushInProgress.set(false);
		}
		if (start != 0)
			ServerProfile.setTime("event.flush.event", System.currentTimeMillis() - start);
	}


	private void sendEvents( final List<EventEntry> eventList ) throws Exception
	{
		EventHandler eventHandler;
		int purgeInc = 0;

		// Each handler is tried separately: a throwable is logged and the loop moves on, so one
		// failing handler does not stop the others.
		for( EventHandler eventHandler1 : eventHandlers )
		{
			try
			{
				eventHandler = eventHandler1;
				// When initHandler returns false, the handler is skipped for this whole batch.
				if( eventHandler.initHandler() )
				{
					final List<EventEntry> l = new ArrayList<EventEntry>(eventList.size());

					for( final EventEntry event : eventList )
					{
						if( eventHandler.isHandleEvent( event.getExposure() ) )
							l.add( event );
					}

					eventHandler.handleEvents( l );
					// purgeInc takes the largest count among purging handlers, not the sum;
					// batches of 40 and 55 add 55.
					if( eventHandler.requiresPurging() )
						purgeInc = Math.max( purgeInc, l.size() );
				}
			}
			catch( final Throwable t )
			{
				log(t);
			}
		}

		if( purgeInc > 0 )
		{
			purgeCounter.addAndGet( purgeInc );
			// With a frequency of 1000 and a counter at 980, a purgeInc of 55 gives 1035 and
			// triggers a purge. Failures reading the setting or purging propagate to flushEvents.
			if( purgeCounter.get() >= NewConfig.getInteger( "/server/event/logging/database/purgeFrequency" ) )
				purgeEvents();
		}
	}

	/**
	 * Returns a new list owned by the caller, empty when nothing is queued; this method is not
	 * guarded by flushInProgress.
	 */
	public List<EventEntry> flushMonitorEvents()
	{
		final long start = ServerProfile.currentTimeMillis();
		final List<EventEntry> qList = new ArrayList<EventEntry>(monitorEventQ.size());
		monitorEventQ.drainTo( qList );
		if (ServerProfile.isDetailedProfilingOn()) ServerProfile.setTime("event.flush.monitor", System.currentTimeMillis() - start);
		return qList;
	}


	private void purgeEvents() throws Exception
	{
		final EventLogPurgeThread pt = new EventLogPurgeThread();
		// run() executes the purge on the calling thread, so the flush waits for it. The counter
		// is reset only after it returns; if the purge throws, the counter stays as it is for the
		// next flush.
		pt.run();
		purgeCounter.set( 0 );
	}

	public List getEventEntries(final int maxHistory, final long lastUpdate, final int typeId)
	{
		return RepositoryManager.Provider.getInstance().getRepository().getEventEntries(
			maxHistory, lastUpdate + 1, typeId == 6 ? -1 : typeId);// + 1 gets events after given date (lastUpdate > event.time == after)
	}

}
