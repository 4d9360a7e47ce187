package com.telrator.server.soa.runtime.implementation.xquery.xml;

/**
 * A service that an XQuery implementation declares in its annotations: its name and its WSDL
 * interface ("namespace#wsdl.interface(portType)").
 */
public class CisService {

    private final String name;
    private final String wsdlInterface;

    public CisService(String name, String wsdlInterface) {
        this.name = name;
        this.wsdlInterface = wsdlInterface;
    }

    public String getName() {
        return name;
    }

    public String getWsdlInterface() {
        return wsdlInterface;
    }
}
