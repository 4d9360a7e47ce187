/*
 * Creates a CisImplementationProvider for each component whose implementation is a
 * CisImplementation. It hands every provider the same PathMap and property factory, so all
 * components register their dispatch paths in one shared map.
 */
package com.telrator.server.soa.runtime.implementation.cis;

import com.telrator.server.soa.runtime.implementation.cis.dispatch.PathMap;

import org.apache.tuscany.sca.implementation.java.injection.JavaPropertyValueObjectFactory;
import org.apache.tuscany.sca.provider.ImplementationProvider;
import org.apache.tuscany.sca.provider.ImplementationProviderFactory;
import org.apache.tuscany.sca.runtime.RuntimeComponent;

public class CisImplementationProviderFactory implements ImplementationProviderFactory<CisImplementation> {
    
    private PathMap pathMap;
    private JavaPropertyValueObjectFactory javaFactory;
    
    public CisImplementationProviderFactory(PathMap pathMap, JavaPropertyValueObjectFactory javaFactory) {
        super();
        this.pathMap = pathMap;
        this.javaFactory = javaFactory;
    }

    @Override
    public ImplementationProvider createImplementationProvider(RuntimeComponent component, CisImplementation implementation) {
        return new CisImplementationProvider(component, implementation, pathMap, javaFactory);
    }

    /**
     * The model class by which this factory is matched to implementations.
     */
    public Class<CisImplementation> getModelType() {
        return CisImplementation.class;
    }

}
