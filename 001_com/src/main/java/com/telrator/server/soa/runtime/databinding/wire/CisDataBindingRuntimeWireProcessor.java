package com.telrator.server.soa.runtime.databinding.wire;

import org.apache.tuscany.sca.core.databinding.wire.DataBindingRuntimeWireProcessor;
import org.apache.tuscany.sca.databinding.DataBindingExtensionPoint;
import org.apache.tuscany.sca.databinding.Mediator;
import org.apache.tuscany.sca.interfacedef.FaultExceptionMapper;

/**
 * Adds to each runtime wire the interceptors that mediate between the data bindings of its source
 * and its target.
 */
public class CisDataBindingRuntimeWireProcessor extends DataBindingRuntimeWireProcessor {

    public CisDataBindingRuntimeWireProcessor(Mediator mediator, DataBindingExtensionPoint dataBindings,
                                              FaultExceptionMapper faultExceptionMapper) {
        super(mediator, dataBindings, faultExceptionMapper);
    }
}
