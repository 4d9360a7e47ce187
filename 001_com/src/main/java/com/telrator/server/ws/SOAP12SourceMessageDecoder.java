/*
 * Constructs a source message decoder whose inherited soapVersion field is set to SOAP 1.2.
 */
package com.telrator.server.ws;

import com.sun.xml.ws.api.SOAPVersion;

public class SOAP12SourceMessageDecoder extends SOAPSourceMessageDecoder {
	public SOAP12SourceMessageDecoder() {
		this.soapVersion = SOAPVersion.SOAP_12;
	}
}
