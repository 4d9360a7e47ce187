/*
 * Subclasses Tuscany's JAX-WS interface processor with a constructor only, so reading the
 * annotations is left to the superclass.
 */
package com.telrator.server.soa.runtime.core;

import org.apache.tuscany.sca.databinding.DataBindingExtensionPoint;
import org.apache.tuscany.sca.databinding.jaxb.XMLAdapterExtensionPoint;
import org.apache.tuscany.sca.interfacedef.FaultExceptionMapper;
import org.apache.tuscany.sca.interfacedef.java.jaxws.JAXWSJavaInterfaceProcessor;

/**
 * Reads the JAX-WS annotations of the Java interfaces of SOA components into their operations.
 */
public class CisJAXWSJavaInterfaceProcessor extends JAXWSJavaInterfaceProcessor {

    /**
     * The data bindings, fault-exception mapper and XML adapters are handed on unchanged, in the
     * superclass's order.
     */
    public CisJAXWSJavaInterfaceProcessor(DataBindingExtensionPoint dataBindings,
                                          FaultExceptionMapper faultExceptionMapper,
                                          XMLAdapterExtensionPoint xmlAdapters) {
        super(dataBindings, faultExceptionMapper, xmlAdapters);
    }
}
