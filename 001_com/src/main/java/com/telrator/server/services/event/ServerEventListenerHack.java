/*
 * Declares one callback that takes a service string and a folder string.
 */
package com.telrator.server.services.event;

public interface ServerEventListenerHack {
    public void HACKResourceDeletedHACK(String service, String folder);
}
