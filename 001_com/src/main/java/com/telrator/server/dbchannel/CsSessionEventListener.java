/*
 * Declares a single callback that receives a CsSession and returns a boolean.
 */
package com.telrator.server.dbchannel;

public interface CsSessionEventListener {

    public boolean closeSession(CsSession session);
}
