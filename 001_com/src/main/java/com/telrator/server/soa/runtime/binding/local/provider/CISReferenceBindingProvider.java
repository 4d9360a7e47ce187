/*
 * Keeps the component, reference and binding it was made with and hands out invokers for the
 * reference's operations; it opens nothing, so start and stop have no work to do.
 */
package com.telrator.server.soa.runtime.binding.local.provider;

import com.telrator.server.soa.runtime.binding.local.CISLocalBinding;
import com.telrator.server.soa.runtime.binding.local.implement.CISLocalBindingInvoker;

import org.apache.tuscany.sca.interfacedef.InterfaceContract;
import org.apache.tuscany.sca.interfacedef.Operation;
import org.apache.tuscany.sca.invocation.Invoker;
import org.apache.tuscany.sca.provider.ReferenceBindingProvider;
import org.apache.tuscany.sca.runtime.RuntimeComponent;
import org.apache.tuscany.sca.runtime.RuntimeComponentReference;

/**
 * The reference side of the local CIS binding: its invoker calls the service registered with
 * CisServer under the binding's port type.
 */
public class CISReferenceBindingProvider implements ReferenceBindingProvider {

    private final RuntimeComponent component;
    private final RuntimeComponentReference reference;
    private final CISLocalBinding binding;

    public CISReferenceBindingProvider(RuntimeComponent component, RuntimeComponentReference reference,
                                       CISLocalBinding binding) {
        this.component = component;
        this.reference = reference;
        this.binding = binding;
    }

    public CISLocalBinding getBinding() {
        return binding;
    }

    public RuntimeComponentReference getReference() {
        return reference;
    }

    /**
     * Builds a new invoker on each call from this provider alone, whatever the operation.
     */
    public Invoker createInvoker(Operation operation) {
        return new CISLocalBindingInvoker(this);
    }

    /**
     * Prefers the contract set on the binding; when that is null the reference's own contract is
     * used, so a binding without one inherits the reference's interface.
     */
    public InterfaceContract getBindingInterfaceContract() {
        return binding.getBindingInterfaceContract() != null ? binding.getBindingInterfaceContract()
            : reference.getInterfaceContract();
    }

    /**
     * Tells the runtime that the binding does not handle one-way calls itself.
     */
    public boolean supportsOneWayInvocation() {
        return false;
    }

    public void start() {
    }

    public void stop() {
    }
}
