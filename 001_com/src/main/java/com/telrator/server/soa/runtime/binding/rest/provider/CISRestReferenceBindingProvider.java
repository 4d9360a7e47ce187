/*
 * Serves the calling side of the REST binding: for each operation it hands out an invoker aimed at
 * the binding URI, and it reports the reference's own interface contract. It holds no resources,
 * so start and stop do nothing.
 */
package com.telrator.server.soa.runtime.binding.rest.provider;

import com.telrator.server.soa.runtime.binding.rest.RestBinding;

import org.apache.tuscany.sca.interfacedef.InterfaceContract;
import org.apache.tuscany.sca.interfacedef.Operation;
import org.apache.tuscany.sca.invocation.Invoker;
import org.apache.tuscany.sca.provider.ReferenceBindingProvider;
import org.apache.tuscany.sca.runtime.RuntimeComponent;
import org.apache.tuscany.sca.runtime.RuntimeComponentReference;

public class CISRestReferenceBindingProvider implements ReferenceBindingProvider {

    private RuntimeComponentReference reference;
    private RestBinding binding;
    
    public CISRestReferenceBindingProvider(RuntimeComponent component, RuntimeComponentReference reference, RestBinding binding) {
        this.reference = reference;
        this.binding = binding;
    }

    @Override
    public Invoker createInvoker(Operation operation) {
        // Each call builds a new invoker, and the URI is read from the binding at that moment.
        return new RestBindingInvoker(operation, binding.getURI());
    }

    @Override
    public InterfaceContract getBindingInterfaceContract() {
        return reference.getInterfaceContract();
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    
    @Override
    public boolean supportsOneWayInvocation() {
        // Reports that the binding has no native one-way support.
        return false;
    }


}
