/*
 * Writes each accepted event as one tab-separated line to a monitor or server logger, chosen by
 * the module id given at construction. The handler is active only when file logging is enabled and
 * the connection-safety override is off. It accepts events whose exposure flags have the 2 bit
 * set. It reports requiresPurging, so EventLogger counts its batches toward purging. User name and
 * domain come from a read-only repository connection when one can be obtained, with fixed
 * fallbacks otherwise.
 */
package com.telrator.server.event;

import com.telrator.common.config.ConfigValue;
import com.telrator.common.logging.Logger;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.User;

import java.util.Date;
import java.util.List;

	public class LogEventHandler implements EventHandler
	{
		private static Logger monitorEventsLogger = Logger.getLogger("monitor.events");
		private static Logger serverEventsLogger = Logger.getLogger("server.events");
		private int moduleId;	// 0 for monitor, 1 for server
		private static ConfigValue enabled = ConfigValue.get( "/server/event/logging/file/enableFileLogging" );
		private static ConfigValue turboCv = ConfigValue.get( "/server/config/debug/disableAllConnectionSafetyChecks" );

		public LogEventHandler( final int moduleId )
		{
			this.moduleId = moduleId;
		}

		@Override
		public boolean initHandler() throws Exception
		{

			return (enabled.getBoolean() && !turboCv.getBoolean());
		}


		@Override
		public boolean isHandleEvent( final int exposureFlags ) throws Exception
		{
			// bit 2 marks events exposed to the log file
			return (!turboCv.getBoolean() && enabled.getBoolean())
			       && (exposureFlags & 2) != 0;
		}


		@Override
		public boolean requiresPurging()
		{
			return true;
		}


		/**
		 * This method gets called each time events are to be logged for this handler
		 */
		@Override
		public void handleEvents( final List events ) throws Exception
		{
			RepositoryConnection repoConn = null;
			try
			{
			    /*
			     * This is basic event logging, doesn't rely on the repo connection
			     * If it is not there just default the name and domain
			     */
				try
				{
				    // a read-only connection is enough since only repo user info is read
				    repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
				}
				catch( Exception e )
				{
					// A connection failure does not stop logging; every event in the batch then
					// uses the fallback names.
					repoConn = null;
				}

				for( int i = 0; i < events.size(); i++ )
				{
					EventEntry ee      = (EventEntry)  events.get( i );
					User u;
					String userName    = "nobody";
					String domainName  = "composite";
					boolean getUserNameFlag = false;

					try
					{
						u = null;
						if( repoConn != null )
							u = repoConn.getUser( ee.getUserId() );
					}
					catch( Exception e )
					{
						// A lookup failure for one user affects only that event's line.
						u = null;
					}
					if( u != null )
					{
						try
						{
							userName   = u.getName();
							domainName = u.getDomain().getName();
						}
						catch( Exception e )
						{
							// If the name was read but the domain lookup threw, the fetched name
							// stays unless the id is one of the reserved ids in the switch below.
							getUserNameFlag = true;
						}
					}

					if( u == null || getUserNameFlag )
					{
						// Reserved negative user ids map to fixed names; any other id keeps
						// "nobody", and the domain stays "composite" in every fallback case.
						switch( ee.getUserId() )
						{
							case -1976:
								userName = "anonymous";
								break;
							case -1977:
								userName = "unknown";
								break;
							case -1978:
								userName = "monitor";
								break;
							case -1973:
								userName = "admin";
								break;
							case -1974:
								userName = "system";
								break;
							default:
								break;
						}
					}

					// The columns are time, severity, status, description, type id, user, domain,
					// snmpId, event id and parent id, then each attribute value; attribute keys
					// are not written.
					StringBuffer buf = new StringBuffer();

					buf.append( EventLogger.format( new Date( ee.getTime() ) ) );
					buf.append( '\t' );
					buf.append( ee.getSeverity() );
					buf.append( '\t' );
					buf.append( ee.getStatus() );
					buf.append( '\t' );
					buf.append( ee.getDescription() );
					buf.append( '\t' );
					buf.append( ee.getTypeId() );
					buf.append( '\t' );
					buf.append( userName );
					buf.append( '\t' );
					buf.append( domainName );
					buf.append( '\t' );
					buf.append( ee.getSnmpId() );
					buf.append( '\t' );
					buf.append( ee.getEventId() );
					buf.append( '\t' );
					buf.append( ee.getParentId() );

					String[] values = ee.getAttributeValues();

					if( values != null )
					{
						StringBuffer tmp = new StringBuffer();

						for( int j = 0; j < values.length; j++ )
						{
							tmp.append( '\t' );
							// Each value passes through the entry's formatString before it is
							// appended.
							tmp.append( ee.formatString( values[j] ) );
						}

						buf.append( tmp );
					}

					// 0 selects the monitor logger; any other id, including 1, goes to the server
					// logger.
					if( moduleId == 0 )
						monitorEventsLogger.log( buf.toString() );
					else
						serverEventsLogger.log( buf.toString() );
				}
			}
			catch( Throwable t )
			{
				// The first failure stops the rest of the batch; EventLogger.sendEvents logs the
				// wrapped exception and continues with the next handler.
				EventLogException exc = new EventLogException(
					"eventlog", 1900100, new Object[] { "Error sending event to log." }, t );
				throw exc;
			}
			finally
			{
				// The connection is closed on every path, including after a failure.
				if( repoConn != null )
					repoConn.close( true );
			}
		}
	}
