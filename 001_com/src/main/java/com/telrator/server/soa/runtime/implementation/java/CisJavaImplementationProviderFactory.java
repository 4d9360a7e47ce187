/*
 * Subclasses the SCA runtime's Java implementation provider factory without adding behaviour. Its
 * one constructor passes the proxy factory, the data binding registry, the property value,
 * component context and request context factories, and the policy handler list straight to the
 * superclass, so every provider comes from inherited code.
 */
package com.telrator.server.soa.runtime.implementation.java;

import java.util.List;

import org.apache.tuscany.sca.context.ComponentContextFactory;
import org.apache.tuscany.sca.context.PropertyValueFactory;
import org.apache.tuscany.sca.context.RequestContextFactory;
import org.apache.tuscany.sca.core.invocation.ProxyFactory;
import org.apache.tuscany.sca.databinding.DataBindingExtensionPoint;
import org.apache.tuscany.sca.implementation.java.invocation.JavaImplementationProviderFactory;
import org.apache.tuscany.sca.policy.util.PolicyHandlerTuple;

/**
 * Creates the implementation providers of Java implemented SOA components.
 */
public class CisJavaImplementationProviderFactory extends JavaImplementationProviderFactory {

    public CisJavaImplementationProviderFactory(ProxyFactory proxyService, DataBindingExtensionPoint dataBindingRegistry,
                                                PropertyValueFactory propertyValueObjectFactory,
                                                ComponentContextFactory componentContextFactory,
                                                RequestContextFactory requestContextFactory,
                                                List<PolicyHandlerTuple> policyHandlerClassNames) {
        // Arguments go through in the same order and are not checked here, so a null reaches the
        // superclass as it is.
        super(proxyService, dataBindingRegistry, propertyValueObjectFactory, componentContextFactory,
              requestContextFactory, policyHandlerClassNames);
    }
}
