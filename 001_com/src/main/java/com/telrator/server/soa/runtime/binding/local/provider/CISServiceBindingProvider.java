/*
 * Keeps the component, service and binding it was built with; start hands this provider to the
 * instance returned by CisServer.getServer, and stop does nothing.
 */
package com.telrator.server.soa.runtime.binding.local.provider;

import com.telrator.server.soa.runtime.binding.local.CISLocalBinding;
import com.telrator.server.soa.runtime.implementation.cis.CisServer;

import org.apache.tuscany.sca.interfacedef.InterfaceContract;
import org.apache.tuscany.sca.provider.ServiceBindingProvider;
import org.apache.tuscany.sca.runtime.RuntimeComponent;
import org.apache.tuscany.sca.runtime.RuntimeComponentService;

/**
 * The service side of the local CIS binding: started, it registers with CisServer, where
 * references of the same port type find it.
 */
public class CISServiceBindingProvider implements ServiceBindingProvider {

    private final RuntimeComponent component;
    private final RuntimeComponentService service;
    private final CISLocalBinding binding;

    public CISServiceBindingProvider(RuntimeComponent component, RuntimeComponentService service,
                                     CISLocalBinding binding) {
        this.component = component;
        this.service = service;
        this.binding = binding;
    }

    public CISLocalBinding getBinding() {
        return binding;
    }

    public RuntimeComponentService getService() {
        return service;
    }

    /**
     * Falls back to the service's own contract when the binding carries none.
     */
    public InterfaceContract getBindingInterfaceContract() {
        return binding.getBindingInterfaceContract() != null ? binding.getBindingInterfaceContract()
            : service.getInterfaceContract();
    }

    /**
     * Reports that the binding does not carry one-way calls itself.
     */
    public boolean supportsOneWayInvocation() {
        return false;
    }

    /**
     * Passes the whole provider, whose getBinding and getService expose the binding and the
     * service.
     */
    public void start() {
        CisServer.getServer().registerProvider(this);
    }

    public void stop() {
    }
}
