package com.telrator.server.pool;

import com.telrator.common.pool.PoolEventHandler;
import com.telrator.server.services.event.ServerEvents;

/**
 * This class implements the <code>PoolEventHandler</code> interface.    
 */
public class PoolEventHandlerImpl implements PoolEventHandler {

    // Singleton handler.
    private static PoolEventHandlerImpl handler = new PoolEventHandlerImpl();
    
	/**
	 * Singleton constructor
	 */
    private PoolEventHandlerImpl() {}
    
    /**
     * Singleton accessor 
     */
    public static PoolEventHandlerImpl getInstance() {
        return handler;
    }

	/**
	 * Every send method logs through ServerEvents unless the id names the system pool.
	 */
	public void sendPoolExhaustedEvent(Object id) {
		if (!passSystemPoolEvent(id)) {
			ServerEvents.logPoolExhaustedEvent(id);
		}
	}

	/**
	 * This logs through the same call as sendPoolExhaustedEvent.
	 */
	public void sendPoolUnavailableEvent(Object id) {
		if (!passSystemPoolEvent(id)) {
			ServerEvents.logPoolExhaustedEvent(id);
		}
	}

	public void sendPoolIncreaseEvent(Object id) {
		if (!passSystemPoolEvent(id)) {
			ServerEvents.logPoolIncreaseEvent(id);
		}
	}

	public void sendPoolDecreaseEvent(Object id) {
		if (!passSystemPoolEvent(id)) { 
			ServerEvents.logPoolDecreaseEvent(id);
		}
	}	

	public void sendConnectionOutEvent(Object id) {
		if (!passSystemPoolEvent(id)) {
			ServerEvents.logConnectionOutEvent(id);
		}
	}

	public void sendConnectionInEvent(Object id) {
		if (!passSystemPoolEvent(id)) {
			ServerEvents.logConnectionInEvent(id);
		}
	}

	public void sendConnectionInvalidEvent(Object id) {
		if (!passSystemPoolEvent(id)) { 
			ServerEvents.logConnectionInvalidEvent(id);
		}
	}

	public void sendConnectionFailedEvent(Object id) {
		if (!passSystemPoolEvent(id)) { 
			ServerEvents.logConnectionFailedEvent(id);
		}
	}

	/**
	 * Events of the system pool are not logged.
	 * @param poolId The pool ID
	 * @return returns true only if the given pool is the system pool.
	 */
	private boolean passSystemPoolEvent(Object poolId) {
		// The id must be a String or null. Any other type throws ClassCastException here.
		String s = (String)poolId;
		// The literal is the receiver, so a null id returns false and its event is logged.
		if ("system".equals(s)) { 
			return true;
		}
		return false;
	}
	
}
