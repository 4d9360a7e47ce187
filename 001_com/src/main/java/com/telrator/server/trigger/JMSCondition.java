/*
 * Turns messages arriving on a JMS destination into trigger events. register opens one subscribe
 * channel per trigger id, with this object as the listener, and records the pair in two
 * synchronized maps, one for each direction. unregister removes both entries and closes the
 * channel. When a message arrives, onEvent finds the trigger id for the delivering channel and
 * hands the message body to the trigger manager as a TriggerEvent. Events from a channel not found
 * in the map are dropped.
 */
package com.telrator.server.trigger;

import com.telrator.common.api.ApiResources;
import com.telrator.common.ds.DsPropertyDef;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.soa.runtime.transport.jms.JMSChannelEvent;
import com.telrator.server.soa.runtime.transport.jms.JMSChannelException;
import com.telrator.server.soa.runtime.transport.jms.JMSChannelListener;
import com.telrator.server.soa.runtime.transport.jms.JMSSubscribeChannel;
import com.telrator.server.soa.runtime.transport.jms.JMSSubscribeChannelContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 *  JMS trigger condition.
 *<p>  
 */
public class JMSCondition
extends AbstractTriggerCondition
implements JMSChannelListener {

	/**
	 * The two maps are changed together under synchronized(this), so a channel and its id are
	 * added or removed as a pair; onEvent reads without that lock and relies on each map's own
	 * synchronization.
	 */
	private final Map<Object,JMSSubscribeChannel> triggerIdToJMSSubscribeChannel;
	private final Map<JMSSubscribeChannel,Object> jmsSubscribeChannelToTriggerId;

	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------

	public JMSCondition() {
		name = "JMS";
		displayName = "JMS Event";
		annotation = "Wait for a JMS event";
		triggerIdToJMSSubscribeChannel = Collections.synchronizedMap(new HashMap<Object,JMSSubscribeChannel>());
		jmsSubscribeChannelToTriggerId = Collections.synchronizedMap(new HashMap<JMSSubscribeChannel,Object>());
	}

	@Override
	public void register(Object id, Map definition) {
		String connectorName = (String)definition.get("JMS_CONNECTOR");
		String destName = (String)definition.get("JMS_DESTINATION");
		String selector = (String)definition.get("JMS_SELECTOR");


		try {
			JMSSubscribeChannel subscriber = new JMSSubscribeChannel(connectorName, destName, selector, this);
			// Both entries are stored before initialize, so a message delivered as soon as the
			// channel starts can already be mapped to its trigger id.
			synchronized(this) {
				jmsSubscribeChannelToTriggerId.put(subscriber, id);
				triggerIdToJMSSubscribeChannel.put(id, subscriber);
			}
			subscriber.initialize();
			if (TriggerManager.logger.isDebug()) {
				TriggerManager.logger.debug("Registered JMS listener for " + subscriber);
			}
		} catch (JMSChannelException e) {
			// A registration failure is only logged; register returns normally and the trigger has
			// no listener.
			TriggerManager.logger.log("Unable to register JMS trigger", e);
		}

	}

	@Override
	public void unregister(Object id) {
		synchronized(this) { 
			// An unknown or already removed id yields null and is ignored, so a repeated
			// unregister has no effect.
			JMSSubscribeChannel subscriber = triggerIdToJMSSubscribeChannel.remove(id);
			if (subscriber != null) {
				jmsSubscribeChannelToTriggerId.remove(subscriber);
				subscriber.close();
				if (TriggerManager.logger.isDebug()) {
					TriggerManager.logger.debug("Unregistered JMS listener for " + subscriber);
				}
			}
		}
	}

	@Override
	public DsPropertyDef[] getPropertyDefs() {
		
		DsPropertyDef[] dpd = new DsPropertyDef[3];
		dpd[0] = new DsPropertyDef("JMS_CONNECTOR", "Connector", true, 1, (byte)0);
		dpd[1] = new DsPropertyDef("JMS_DESTINATION", "Destination", true, 1, (byte)0);
		dpd[2] = new DsPropertyDef("JMS_SELECTOR", "Selector", true, 1, (byte)0);
		return dpd;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public String validate(RepositoryConnection repoConn, Map definition) {
		String connectorName = (String)definition.get("JMS_CONNECTOR");
		String destName = (String)definition.get("JMS_DESTINATION");
		String selector = (String)definition.get("JMS_SELECTOR");

		// Connector and destination must be non-empty; the selector may be null or empty. Both
		// failures return the same message.
		if (connectorName == null || connectorName.length() == 0) {
			return ApiResources.getBundleMessage(9901098);
		}
		if (destName == null || destName.length() == 0) {
			return ApiResources.getBundleMessage(9901098);
		}

		return null;
	}

	@Override
	public void onEvent(JMSChannelEvent event) {
		JMSSubscribeChannel subscriber = ((JMSSubscribeChannelContext)event).getJMSSubscribeChannel();
		// Get trigger id from subscribe adapter
		Object triggerId = jmsSubscribeChannelToTriggerId.get(subscriber);
		if (triggerId != null) {
			if (TriggerManager.logger.isDebug()) {
				TriggerManager.logger.debug("Received event for " + subscriber + " event =" + event.toString());
			}
			// The event is tagged "JMS" with this condition's name and carries the message body in
			// string form.
			TriggerEvent evt = new TriggerEvent("JMS", name, event.getBody(null).toString());
			TriggerManager.Provider.getInstance().generateEvent(triggerId, evt);
		}
	}
}
