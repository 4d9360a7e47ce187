package com.telrator.server.soa.runtime.core;

import org.apache.tuscany.sca.core.databinding.processor.DataBindingJavaInterfaceProcessor;
import org.apache.tuscany.sca.databinding.DataBindingExtensionPoint;

/**
 * Sets the data bindings of the operations of SOA components' Java interfaces.
 */
public class CisDataBindingJavaInterfaceProcessor extends DataBindingJavaInterfaceProcessor {

    public CisDataBindingJavaInterfaceProcessor(DataBindingExtensionPoint dataBindings) {
        super(dataBindings);
    }
}
