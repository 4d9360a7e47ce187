/*
 * Holds the result of parsing a SOAP request: the envelope, and a map from each header's QName to
 * its element. Both fields stay null until they are set.
 */
package com.telrator.server.soa.runtime.core;

import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;

public class ParsedSOAPDocument {
    private Map<QName,OMElement> headers = null;
    private SOAPEnvelope envelope = null;

    public Map<QName, OMElement> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<QName, OMElement> headers) {
        this.headers = headers;
    }

    public SOAPEnvelope getEnvelope() {
        return envelope;
    }

    public void setEnvelope(SOAPEnvelope envelope) {
        this.envelope = envelope;
    }
}
