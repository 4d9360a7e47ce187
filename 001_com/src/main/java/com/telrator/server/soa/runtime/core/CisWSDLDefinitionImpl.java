package com.telrator.server.soa.runtime.core;

import org.apache.tuscany.sca.interfacedef.wsdl.impl.WSDLDefinitionImpl;

/**
 * The WSDL definition model that CisWSDLFactoryImpl creates.
 */
public class CisWSDLDefinitionImpl extends WSDLDefinitionImpl {

    public CisWSDLDefinitionImpl() {
        super();
    }
}
