/*
 * Extends Tuscany's composite activator with a constructor only, so activate, start, stop and
 * deactivate, as CisSCADomain calls them, run CompositeActivatorImpl's code unchanged.
 */
package com.telrator.server.soa.runtime.core;

import org.apache.tuscany.sca.assembly.AssemblyFactory;
import org.apache.tuscany.sca.assembly.SCABindingFactory;
import org.apache.tuscany.sca.context.RequestContextFactory;
import org.apache.tuscany.sca.contribution.processor.StAXArtifactProcessorExtensionPoint;
import org.apache.tuscany.sca.core.assembly.CompositeActivatorImpl;
import org.apache.tuscany.sca.core.conversation.ConversationManager;
import org.apache.tuscany.sca.core.invocation.ProxyFactory;
import org.apache.tuscany.sca.core.scope.ScopeRegistry;
import org.apache.tuscany.sca.endpointresolver.EndpointResolverFactoryExtensionPoint;
import org.apache.tuscany.sca.interfacedef.InterfaceContractMapper;
import org.apache.tuscany.sca.interfacedef.java.JavaInterfaceFactory;
import org.apache.tuscany.sca.invocation.MessageFactory;
import org.apache.tuscany.sca.provider.ProviderFactoryExtensionPoint;
import org.apache.tuscany.sca.runtime.RuntimeWireProcessor;
import org.apache.tuscany.sca.work.WorkScheduler;

/**
 * Activates, starts, stops and deactivates the composites of the SOA runtime, with the provider
 * factories that include the CIS binding's.
 */
public class CisCompositeActivator extends CompositeActivatorImpl {

    /**
     * CisSCARuntime.start gives CisSCARuntimeBuilder.createCompositeActivator the proxy factory
     * built just before and a fresh scope registry, so the proxy factory must exist before any
     * activator is made. Each of the fourteen parameters has a different type, so the compiler
     * checks that the order matches the superclass.
     */
    public CisCompositeActivator(AssemblyFactory assemblyFactory, MessageFactory messageFactory,
                                 JavaInterfaceFactory javaInterfaceFactory, SCABindingFactory scaBindingFactory,
                                 InterfaceContractMapper interfaceContractMapper, ScopeRegistry scopeRegistry,
                                 WorkScheduler workScheduler, RuntimeWireProcessor wireProcessor,
                                 RequestContextFactory requestContextFactory, ProxyFactory proxyFactory,
                                 ProviderFactoryExtensionPoint providerFactories,
                                 EndpointResolverFactoryExtensionPoint endpointResolverFactories,
                                 StAXArtifactProcessorExtensionPoint processors, ConversationManager conversationManager) {
        // Every argument goes to the superclass unchanged and no state is kept here, so a null
        // passed in reaches CompositeActivatorImpl as it is.
        super(assemblyFactory, messageFactory, javaInterfaceFactory, scaBindingFactory, interfaceContractMapper,
              scopeRegistry, workScheduler, wireProcessor, requestContextFactory, proxyFactory, providerFactories,
              endpointResolverFactories, processors, conversationManager);
    }
}
