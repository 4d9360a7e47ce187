/*
 * Plugs this system's Java implementation runtime into a Tuscany extension point registry when the
 * module starts. start reads the message factory, interface contract mapper and proxy factory
 * point from the registry and installs a CisCglibProxyFactory as the class proxy factory. It then
 * builds a property value factory on a mediator and registers a
 * CisJavaImplementationProviderFactory that combines these with the context factories and policy
 * handler names. Last, it swaps any registered JavaCallbackRuntimeWireProcessor for a new one;
 * stop does nothing, so everything start registers stays in place.
 */
package com.telrator.server.soa.runtime.implementation.java;

import com.telrator.common.logging.Logger;
import com.telrator.server.soa.runtime.core.CisCglibProxyFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.tuscany.sca.context.ComponentContextFactory;
import org.apache.tuscany.sca.context.ContextFactoryExtensionPoint;
import org.apache.tuscany.sca.context.RequestContextFactory;
import org.apache.tuscany.sca.contribution.ModelFactoryExtensionPoint;
import org.apache.tuscany.sca.core.ExtensionPointRegistry;
import org.apache.tuscany.sca.core.ModuleActivator;
import org.apache.tuscany.sca.core.UtilityExtensionPoint;
import org.apache.tuscany.sca.core.invocation.ExtensibleProxyFactory;
import org.apache.tuscany.sca.core.invocation.ProxyFactory;
import org.apache.tuscany.sca.core.invocation.ProxyFactoryExtensionPoint;
import org.apache.tuscany.sca.databinding.DataBindingExtensionPoint;
import org.apache.tuscany.sca.databinding.TransformerExtensionPoint;
import org.apache.tuscany.sca.databinding.impl.MediatorImpl;
import org.apache.tuscany.sca.implementation.java.injection.JavaPropertyValueObjectFactory;
import org.apache.tuscany.sca.implementation.java.invocation.JavaCallbackRuntimeWireProcessor;
import org.apache.tuscany.sca.interfacedef.InterfaceContractMapper;
import org.apache.tuscany.sca.interfacedef.java.JavaInterfaceFactory;
import org.apache.tuscany.sca.invocation.MessageFactory;
import org.apache.tuscany.sca.policy.util.PolicyHandlerDefinitionsLoader;
import org.apache.tuscany.sca.policy.util.PolicyHandlerTuple;
import org.apache.tuscany.sca.provider.ProviderFactoryExtensionPoint;
import org.apache.tuscany.sca.runtime.RuntimeWireProcessor;
import org.apache.tuscany.sca.runtime.RuntimeWireProcessorExtensionPoint;

/**
 * An activator to create and register
 * the runtime factories for the Java implementation
 *
 */
public class CisJavaRuntimeModuleActivator implements ModuleActivator {
    
	private static final Logger logger =
		Logger.getLogger(CisJavaRuntimeModuleActivator.class.getName());

    // Module activator methods
    
	@Override
	public void start(ExtensionPointRegistry registry) 
	{
    	// Unlike the wire processor point below, these extension points are used without a null
    	// check, so start requires them to be registered.
    	ModelFactoryExtensionPoint factories = registry.getExtensionPoint(ModelFactoryExtensionPoint.class);
        MessageFactory messageFactory = factories.getFactory(MessageFactory.class);
        UtilityExtensionPoint utilities = registry.getExtensionPoint(UtilityExtensionPoint.class);
        InterfaceContractMapper interfaceContractMapper = utilities.getUtility(InterfaceContractMapper.class);
        ProxyFactoryExtensionPoint proxyFactorys = registry.getExtensionPoint(ProxyFactoryExtensionPoint.class);

        
        // Setup Java class proxy support.
        try {
          // NoClassDefFoundError is only logged, so start carries on without a class proxy factory
          // and the provider factory is still registered.
          proxyFactorys.setClassProxyFactory(new CisCglibProxyFactory(messageFactory,interfaceContractMapper));
        } catch (NoClassDefFoundError e) {
          logger.log("Class proxys not supported due to NoClassDefFoundError:" + e.getMessage());
        }        
        
        JavaInterfaceFactory javaFactory = factories.getFactory(JavaInterfaceFactory.class);
        
        // create a Java property value object factory
        DataBindingExtensionPoint dataBindings = registry.getExtensionPoint(DataBindingExtensionPoint.class);
        TransformerExtensionPoint transformers = registry.getExtensionPoint(TransformerExtensionPoint.class);
        // The mediator is built from the whole registry; the property value factory relies on it
        // and is handed to the provider factory below.
        final MediatorImpl mediator = new MediatorImpl(registry);
        final JavaPropertyValueObjectFactory factory = new JavaPropertyValueObjectFactory(mediator);

        ContextFactoryExtensionPoint contextFactories = registry.getExtensionPoint(ContextFactoryExtensionPoint.class);
        ComponentContextFactory componentContextFactory = contextFactories.getFactory(ComponentContextFactory.class);
        RequestContextFactory requestContextFactory = contextFactories.getFactory(RequestContextFactory.class);
        
        List<PolicyHandlerTuple> policyHandlerClassNames = null;
        // Policy handler class names are loaded on each start call and passed straight into the
        // provider factory.
        policyHandlerClassNames = PolicyHandlerDefinitionsLoader.loadPolicyHandlerClassnames();
        
	    // Create and publish a new CisJavaImplementationProviderFactory
        ProxyFactory proxyFactory = new ExtensibleProxyFactory(proxyFactorys);
        // The ExtensibleProxyFactory wraps proxyFactorys, so it includes the class proxy factory
        // set above when that step succeeded.
        CisJavaImplementationProviderFactory javaImplementationProviderFactory =
        	new CisJavaImplementationProviderFactory(proxyFactory, dataBindings, factory, componentContextFactory, requestContextFactory, policyHandlerClassNames);
    		
        ProviderFactoryExtensionPoint providerFactories = registry.getExtensionPoint(ProviderFactoryExtensionPoint.class);
        providerFactories.addProviderFactory(javaImplementationProviderFactory);

    // Create a Java callback wire processor and register
    RuntimeWireProcessorExtensionPoint wireProcessorExtensionPoint = registry.getExtensionPoint(RuntimeWireProcessorExtensionPoint.class);
    // The wire processor point is optional; when it is absent no callback processor is added. The
    // loop walks a copy of the list because removeWireProcessor changes the live list, which would
    // otherwise throw ConcurrentModificationException mid-iteration.
    if (wireProcessorExtensionPoint != null) {
        // it takes the place of the one of Tuscany's own activator (started before it, see META-INF/services)
        for (RuntimeWireProcessor processor : new ArrayList<RuntimeWireProcessor>(wireProcessorExtensionPoint.getWireProcessors())) {
            // Removes every JavaCallbackRuntimeWireProcessor, subclasses included, so only the one
            // added below remains.
            if (processor instanceof JavaCallbackRuntimeWireProcessor) {
                wireProcessorExtensionPoint.removeWireProcessor(processor);
            }
        }
        // The replacement uses the same contract mapper and Java interface factory read at the top
        // of this method.
        wireProcessorExtensionPoint.addWireProcessor(new JavaCallbackRuntimeWireProcessor(interfaceContractMapper, javaFactory));
    }
	}
    
	/**
	 * Nothing is unregistered here; the provider factory and wire processor added by start remain
	 * in the registry.
	 */
	@Override
	public void stop(ExtensionPointRegistry registry) {
	}

}
