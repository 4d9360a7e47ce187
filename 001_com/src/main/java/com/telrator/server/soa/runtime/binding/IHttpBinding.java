/*
 * Holds the namespace URI of the SOAP-over-HTTP transport.
 */
package com.telrator.server.soa.runtime.binding;

public interface IHttpBinding {

    static final String NS = "http://schemas.xmlsoap.org/soap/http/";

}
