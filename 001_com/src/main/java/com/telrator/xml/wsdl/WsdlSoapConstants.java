package com.telrator.xml.wsdl;

/**
 * Constants of the SOAP binding of WSDL 1.1.
 */
public interface WsdlSoapConstants {
}
