/*
 * Constructs a source message decoder whose inherited soapVersion field is set to SOAP 1.1.
 */
package com.telrator.server.ws;

import com.sun.xml.ws.api.SOAPVersion;

public class SOAP11SourceMessageDecoder extends SOAPSourceMessageDecoder {
	public SOAP11SourceMessageDecoder() {
		this.soapVersion = SOAPVersion.SOAP_11;
	}
}
