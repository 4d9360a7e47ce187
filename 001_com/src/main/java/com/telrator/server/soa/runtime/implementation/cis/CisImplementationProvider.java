/*
 * Supplies invokers for a CIS component: every service or callback operation gets a CisInvoker
 * that shares the implementation and the path map. At construction, it looks at each web-service
 * binding of each component service. For each one, it records every dispatch-map entry in the path
 * map under the binding URI's path, the entry's id and the resource's path. Registration therefore
 * happens before any invoker dispatches. start and stop do nothing.
 */
package com.telrator.server.soa.runtime.implementation.cis;

import com.telrator.server.soa.runtime.implementation.cis.dispatch.PathMap;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.tuscany.sca.assembly.Binding;
import org.apache.tuscany.sca.assembly.ComponentReference;
import org.apache.tuscany.sca.assembly.ComponentService;
import org.apache.tuscany.sca.binding.ws.WebServiceBinding;
import org.apache.tuscany.sca.implementation.java.injection.JavaPropertyValueObjectFactory;
import org.apache.tuscany.sca.interfacedef.Operation;
import org.apache.tuscany.sca.invocation.Invoker;
import org.apache.tuscany.sca.provider.ImplementationProvider;
import org.apache.tuscany.sca.runtime.RuntimeComponent;
import org.apache.tuscany.sca.runtime.RuntimeComponentService;

/**
 * 
 * Implementation Provider for CisImplementation 
 *
 */
public class CisImplementationProvider implements ImplementationProvider {

    private RuntimeComponent component;
    private CisImplementation implementation;
    private PathMap pathMap;
    private JavaPropertyValueObjectFactory javaFactory;

    public CisImplementationProvider(RuntimeComponent component, CisImplementation implementation, PathMap pathMap, JavaPropertyValueObjectFactory javaFactory) {
        super();
        this.component = component;
        this.implementation = implementation;
        this.pathMap = pathMap;
        this.javaFactory = javaFactory;
        // init runs inside the constructor, so the path map entries exist as soon as the provider
        // is created.
        init();
    }

    private void init() {
        List<ComponentService> services = component.getServices();
        for (ComponentService sevice : services) {
            sevice.getInterfaceContract();
            // a web service binding reaches each operation's target through the path map, keyed by
            // the path of the binding's URI (CisInvoker)
            for (Binding binding : sevice.getBindings()) {
                if (binding instanceof WebServiceBinding) {
                    for (Map.Entry<String, ResourceLink> entry : implementation.getDispatchMap().entrySet()) {
                        // URI.create throws on a null or malformed binding URI, which makes
                        // construction of the provider fail. With several web-service bindings,
                        // each entry is registered under each binding's path.
                        pathMap.put(URI.create(binding.getURI()).getPath(), entry.getKey(), entry.getValue().getPath());
                    }
                }
            }
        }
        List<ComponentReference> references = component.getReferences();
        for (ComponentReference reference : references) {
            reference.getInterfaceContract();
        }
    }
    
    public Invoker createCallbackInvoker(Operation operation) {
        // Callback invokers have no service, so CisInvoker receives null for it.
        return new CisInvoker(null, operation, implementation, pathMap);
    }

    /**
     * @see org.apache.tuscany.sca.provider.ImplementationProvider#createInvoker(org.apache.tuscany.sca.runtime.RuntimeComponentService, org.apache.tuscany.sca.interfacedef.Operation)
     */
    public Invoker createInvoker(RuntimeComponentService service, Operation operation) {
        return new CisInvoker(service, operation, implementation, pathMap);
    }

    /**
     * @see org.apache.tuscany.sca.provider.ImplementationProvider#supportsOneWayInvocation()
     */
    public boolean supportsOneWayInvocation() {
        return false;
    }

    public void start() {
        
    }

    public void stop() {
        
    }
    
}
