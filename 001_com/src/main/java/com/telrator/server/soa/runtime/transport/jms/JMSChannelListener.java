package com.telrator.server.soa.runtime.transport.jms;

/**
 * Use with JMSChannel to receive event messages.
 */
public interface JMSChannelListener {
    /**
     * Handler called when an event arrives
     * @param event
     *            JMSChannelEvent received by the channel
     */
    public void onEvent(JMSChannelEvent event);
}
