/*
 * Supplies the component context on demand: each getInstance call asks the provider for its
 * current component and returns that component's context, so the result follows whatever component
 * the provider holds at call time.
 */
package com.telrator.server.soa.runtime.implementation.java;

import org.apache.tuscany.sca.core.factory.ObjectCreationException;
import org.apache.tuscany.sca.core.factory.ObjectFactory;
import org.osoa.sca.ComponentContext;

/**
 * A factory for the component context
 */
public class CisJavaComponentContextFactory implements ObjectFactory<ComponentContext> {
    private final CisJavaComponentContextProvider component;

    public CisJavaComponentContextFactory(CisJavaComponentContextProvider component) {
        this.component = component;
    }

    @Override
    public ComponentContext getInstance() throws ObjectCreationException {
        return component.getComponent().getComponentContext();
    }

}
