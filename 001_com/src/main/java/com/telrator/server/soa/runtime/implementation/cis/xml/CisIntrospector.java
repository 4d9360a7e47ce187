package com.telrator.server.soa.runtime.implementation.cis.xml;

import com.telrator.server.soa.runtime.implementation.cis.CisImplementation;
import com.telrator.server.soa.runtime.implementation.cis.ResourceLink;

import org.apache.tuscany.sca.assembly.AssemblyFactory;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLFactory;

/**
 * Checks an implementation.cis model after it is read: it needs a location, and each operation it
 * dispatches must name a resource path.
 */
public class CisIntrospector {

    private final AssemblyFactory assemblyFactory;
    private final WSDLFactory wsdlFactory;

    public CisIntrospector(AssemblyFactory assemblyFactory, WSDLFactory wsdlFactory) {
        this.assemblyFactory = assemblyFactory;
        this.wsdlFactory = wsdlFactory;
    }

    /** @return true when the model can be used */
    public boolean introspect(CisImplementation implementation) {
        if (implementation.getLocation() == null || implementation.getLocation().trim().length() == 0) {
            return false;
        }
        for (ResourceLink link : implementation.getDispatchMap().values()) {
            if (link.getPath() == null || link.getPath().length() == 0) {
                return false;
            }
        }
        return true;
    }
}
