/*
 * Sends one SNMP trap per accepted event to the configured host list. The handler is active only
 * when SNMP is enabled and the connection-safety override is off, and it takes events whose
 * exposure flags have the 4 bit set. Trap settings and the server's host name and HTTP port are
 * read once per batch. It does not require purging, so its batches never advance EventLogger's
 * purge counter.
 */
package com.telrator.server.event;

import com.telrator.common.config.ConfigValue;
import com.telrator.common.config.NewConfig;
import com.telrator.common.event.EventConstants;
import com.telrator.common.snmp.SnmpConstants;
import com.telrator.common.snmp.SnmpModule;

import java.util.Date;
import java.util.List;

	public class SnmpEventHandler implements EventHandler
	{
		private static ConfigValue turboCv = ConfigValue.get( "/server/config/debug/disableAllConnectionSafetyChecks" );
 		private static ConfigValue enabled = ConfigValue.get( "/server/event/logging/snmp/enableSnmp" );

 		@Override
 		public boolean initHandler() throws Exception
		{
			return (enabled.getBoolean() && !turboCv.getBoolean());
		}


		@Override
		public boolean isHandleEvent( final int exposureFlags ) throws Exception
		{
			// bit 4 marks events exposed to SNMP
			return (enabled.getBoolean() && !turboCv.getBoolean())
			    && (exposureFlags & 4) != 0;
		}


		@Override
		public boolean requiresPurging()
		{
			return false;
		}


		@Override
		public void handleEvents( final List events ) throws Exception
		{
			// These values are read once before the loop, so a configuration change during a batch
			// applies from the next batch.
			final int trapPort = NewConfig.getInteger( "/server/event/logging/snmp/trapPort" );
			final String trapHostList = NewConfig.getString( "/server/event/logging/snmp/trapHostList" );
			final String trapCommunity = NewConfig.getString( "/server/event/logging/snmp/trapCommunity" );
			String snmpTrapName = null;
			final String eventServerHostName = NewConfig.getString( "/server/config/info/hostName" );
			final String eventServerPort = "" + NewConfig.getInteger( "/server/webservices/communications/http/port" );

			for( int i = 0; i < events.size(); i++ )
			{
				EventEntry ee = (EventEntry)events.get(i);
				// The trap name is looked up before the try so the error message can include it.
				snmpTrapName = EventConstants.getSnmpName( ee.getSnmpId() );

				try
				{
					final String[] attributeValues = ee.getAttributeValues();

					// The trap values start with three fixed fields; two attributes give five
					// values, with the attributes at indices 3 and 4, and no attributes give three
					// values.
					int size = 0, offset = 3;
					if( attributeValues != null )
						size = attributeValues.length;

					size += offset;
					final String[] values = new String[size];
					values[0] = "" + EventLogger.format( new Date( ee.getTime() ) );
					values[1] = eventServerHostName;
					values[2] = eventServerPort;

					if( attributeValues != null )
					{
						for( int j = 0; j < attributeValues.length; j++ )
							values[j + 3] = attributeValues[j];
					}

					// The variable ids come from the event's snmpId and are sent together with the
					// values.
					int[] trapVariableIds = SnmpConstants.getSnmpTrapVariableIds( ee.getSnmpId() );

					SnmpModule.sendTrap( trapHostList, trapPort, trapCommunity, "1.3.6.1.4.1.18439.2.3",
							ee.getSnmpId(), trapVariableIds, values );
				}
				catch( Throwable t )
				{
					// A failed trap ends the batch, and later events in it get no trap because
					// EventLogger has already drained them.
					EventLogException exc = new EventLogException(
						"eventlog", 1900100,
						new Object[] { "Error sending event to SNMP for trap name(id)=`" + snmpTrapName + "(" + ee.getSnmpId() + ")`" +
						" to hosts=`" + trapHostList + "` in community=`" + trapCommunity + "`." }, t );
					throw exc;
				}
			}
		}
	}
