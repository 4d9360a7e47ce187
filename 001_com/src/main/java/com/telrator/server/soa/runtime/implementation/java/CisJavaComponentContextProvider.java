/*
 * Extends the SCA runtime's Java component context provider only to remember the runtime component
 * it was built for and return it from getComponent. Every constructor argument, the component
 * included, goes to the superclass unchanged, and all other behaviour is inherited.
 */
package com.telrator.server.soa.runtime.implementation.java;

import org.apache.tuscany.sca.context.ComponentContextFactory;
import org.apache.tuscany.sca.context.PropertyValueFactory;
import org.apache.tuscany.sca.context.RequestContextFactory;
import org.apache.tuscany.sca.databinding.DataBindingExtensionPoint;
import org.apache.tuscany.sca.implementation.java.invocation.JavaComponentContextProvider;
import org.apache.tuscany.sca.implementation.java.invocation.JavaInstanceFactoryProvider;
import org.apache.tuscany.sca.runtime.RuntimeComponent;

/**
 * Creates and configures the instances of a Java implemented SOA component, and gives out the
 * component it serves.
 */
public class CisJavaComponentContextProvider extends JavaComponentContextProvider {

    /**
     * Set once in the constructor and never replaced, so getComponent always returns the component
     * passed at construction.
     */
    private final RuntimeComponent component;

    public CisJavaComponentContextProvider(RuntimeComponent component, JavaInstanceFactoryProvider configuration,
                                           DataBindingExtensionPoint dataBindingExtensionPoint,
                                           PropertyValueFactory propertyValueObjectFactory,
                                           ComponentContextFactory componentContextFactory,
                                           RequestContextFactory requestContextFactory) {
        super(component, configuration, dataBindingExtensionPoint, propertyValueObjectFactory,
              componentContextFactory, requestContextFactory);
        // Assigned after the superclass constructor has run, since super must come first.
        this.component = component;
    }

    public RuntimeComponent getComponent() {
        return component;
    }
}
