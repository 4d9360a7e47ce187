/*
 * Constructs a message encoder whose inherited soapVersion field is set to SOAP 1.2.
 */
package com.telrator.server.ws;

import com.sun.xml.ws.api.SOAPVersion;

public class SOAP12MessageEncoder extends SOAPMessageEncoder {
	public SOAP12MessageEncoder() {
		this.soapVersion = SOAPVersion.SOAP_12;		
	}
}
