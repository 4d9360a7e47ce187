/*
 * SOAP encoder pinned to SOAP 1.1 by overriding the inherited soapVersion field.
 */
package com.telrator.server.ws;

import com.sun.xml.ws.api.SOAPVersion;

public class SOAP11MessageEncoder extends SOAPMessageEncoder {

    public SOAP11MessageEncoder() {
        super();
        soapVersion = SOAPVersion.SOAP_11;
    }
}
