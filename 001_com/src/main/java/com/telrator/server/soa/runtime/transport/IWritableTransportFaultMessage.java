/*
 * Writable transport message that also reports the name of the fault it carries.
 */
package com.telrator.server.soa.runtime.transport;

public interface IWritableTransportFaultMessage extends IWritableTransportMessage {

	public String getFaultName();
	
}
