/*
 * Turns each local CIS binding on a component's reference or service into a provider for that
 * side, passing the component, endpoint and binding through unchanged; it builds a new provider on
 * each call and keeps track of none of them.
 */
package com.telrator.server.soa.runtime.binding.local.provider;

import com.telrator.server.soa.runtime.binding.local.CISLocalBinding;

import org.apache.tuscany.sca.core.ExtensionPointRegistry;
import org.apache.tuscany.sca.provider.BindingProviderFactory;
import org.apache.tuscany.sca.provider.ReferenceBindingProvider;
import org.apache.tuscany.sca.provider.ServiceBindingProvider;
import org.apache.tuscany.sca.runtime.RuntimeComponent;
import org.apache.tuscany.sca.runtime.RuntimeComponentReference;
import org.apache.tuscany.sca.runtime.RuntimeComponentService;

/**
 * Creates the providers of the local CIS binding: a service registers with CisServer, a reference
 * calls the registered service directly.
 */
public class CISBindingProviderFactory implements BindingProviderFactory<CISLocalBinding> {

    private final ExtensionPointRegistry registry;

    public CISBindingProviderFactory(ExtensionPointRegistry registry) {
        this.registry = registry;
    }

    /**
     * A new provider on each call, so a binding used on two references gets two independent
     * providers.
     */
    public ReferenceBindingProvider createReferenceBindingProvider(RuntimeComponent component,
            RuntimeComponentReference reference, CISLocalBinding binding) {
        return new CISReferenceBindingProvider(component, reference, binding);
    }

    public ServiceBindingProvider createServiceBindingProvider(RuntimeComponent component,
            RuntimeComponentService service, CISLocalBinding binding) {
        return new CISServiceBindingProvider(component, service, binding);
    }

    /**
     * The runtime uses this class to pick this factory for bindings of the CISLocalBinding model
     * type.
     */
    public Class<CISLocalBinding> getModelType() {
        return CISLocalBinding.class;
    }
}
