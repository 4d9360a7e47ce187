package com.telrator.xml.wsdl;

/**
 * Constants of WSDL 1.1 documents.
 */
public interface WsdlConstants {
}
