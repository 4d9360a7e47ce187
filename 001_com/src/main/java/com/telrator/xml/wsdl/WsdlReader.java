package com.telrator.xml.wsdl;

public interface WsdlReader {
}
