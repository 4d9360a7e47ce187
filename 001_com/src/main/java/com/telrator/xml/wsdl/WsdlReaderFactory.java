package com.telrator.xml.wsdl;

public class WsdlReaderFactory {
}
