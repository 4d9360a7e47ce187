/*
 * Static builders that assemble the pieces of a Tuscany SCA runtime: a proxy factory, a composite
 * activator, a contribution service and a scope registry. Each builder reads extension points from
 * the shared ExtensionPointRegistry, and several also add objects to it, so later lookups see what
 * earlier calls put there. createCompositeActivator takes the ProxyFactory and ScopeRegistry as
 * arguments, so createProxyFactory and createScopeRegistry must run before it. The CIS-specific
 * pieces are CisProxyFactoryExtensionPoint, CISBindingProviderFactory, CisCompositeActivator,
 * CisSCAContributionService and CisStatelessScopeContainerFactory; the rest are standard Tuscany
 * parts wired together here.
 */
package com.telrator.server.soa.runtime.core;

import com.telrator.server.soa.runtime.binding.local.provider.CISBindingProviderFactory;
import com.telrator.server.soa.runtime.implementation.java.CisStatelessScopeContainerFactory;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

import org.apache.tuscany.sca.assembly.AssemblyFactory;
import org.apache.tuscany.sca.assembly.Composite;
import org.apache.tuscany.sca.assembly.SCABindingFactory;
import org.apache.tuscany.sca.assembly.xml.CompositeDocumentProcessor;
import org.apache.tuscany.sca.context.ContextFactoryExtensionPoint;
import org.apache.tuscany.sca.context.RequestContextFactory;
import org.apache.tuscany.sca.contribution.ContributionFactory;
import org.apache.tuscany.sca.contribution.ModelFactoryExtensionPoint;
import org.apache.tuscany.sca.contribution.processor.DefaultValidatingXMLInputFactory;
import org.apache.tuscany.sca.contribution.processor.DefaultValidationSchemaExtensionPoint;
import org.apache.tuscany.sca.contribution.processor.ExtensiblePackageProcessor;
import org.apache.tuscany.sca.contribution.processor.ExtensibleStAXArtifactProcessor;
import org.apache.tuscany.sca.contribution.processor.ExtensibleURLArtifactProcessor;
import org.apache.tuscany.sca.contribution.processor.PackageProcessorExtensionPoint;
import org.apache.tuscany.sca.contribution.processor.StAXArtifactProcessorExtensionPoint;
import org.apache.tuscany.sca.contribution.processor.URLArtifactProcessorExtensionPoint;
import org.apache.tuscany.sca.contribution.processor.ValidationSchemaExtensionPoint;
import org.apache.tuscany.sca.contribution.resolver.ModelResolver;
import org.apache.tuscany.sca.contribution.resolver.ModelResolverExtensionPoint;
import org.apache.tuscany.sca.contribution.service.ContributionListenerExtensionPoint;
import org.apache.tuscany.sca.contribution.service.ContributionService;
import org.apache.tuscany.sca.contribution.service.ExtensibleContributionListener;
import org.apache.tuscany.sca.contribution.service.TypeDescriber;
import org.apache.tuscany.sca.contribution.service.impl.ContributionRepositoryImpl;
import org.apache.tuscany.sca.contribution.service.impl.PackageTypeDescriberImpl;
import org.apache.tuscany.sca.core.ExtensionPointRegistry;
import org.apache.tuscany.sca.core.UtilityExtensionPoint;
import org.apache.tuscany.sca.core.assembly.ActivationException;
import org.apache.tuscany.sca.core.assembly.CompositeActivator;
import org.apache.tuscany.sca.core.conversation.ConversationManager;
import org.apache.tuscany.sca.core.invocation.ExtensibleWireProcessor;
import org.apache.tuscany.sca.core.invocation.ProxyFactory;
import org.apache.tuscany.sca.core.scope.CompositeScopeContainerFactory;
import org.apache.tuscany.sca.core.scope.ConversationalScopeContainerFactory;
import org.apache.tuscany.sca.core.scope.RequestScopeContainerFactory;
import org.apache.tuscany.sca.core.scope.ScopeContainerFactory;
import org.apache.tuscany.sca.core.scope.ScopeRegistry;
import org.apache.tuscany.sca.core.scope.ScopeRegistryImpl;
import org.apache.tuscany.sca.definitions.SCADefinitions;
import org.apache.tuscany.sca.endpointresolver.EndpointResolverFactoryExtensionPoint;
import org.apache.tuscany.sca.host.embedded.impl.ReallySmallRuntimeBuilder;
import org.apache.tuscany.sca.interfacedef.InterfaceContractMapper;
import org.apache.tuscany.sca.interfacedef.java.JavaInterfaceFactory;
import org.apache.tuscany.sca.invocation.MessageFactory;
import org.apache.tuscany.sca.monitor.Monitor;
import org.apache.tuscany.sca.policy.PolicyFactory;
import org.apache.tuscany.sca.provider.ProviderFactoryExtensionPoint;
import org.apache.tuscany.sca.runtime.RuntimeWireProcessor;
import org.apache.tuscany.sca.runtime.RuntimeWireProcessorExtensionPoint;
import org.apache.tuscany.sca.work.WorkScheduler;

/**
 * Variant of ReallySmallRuntimeBuilder that adds the CIS binding provider, the CIS proxy factory
 * and the CIS stateless scope container.
 *
 */
public class CisSCARuntimeBuilder extends ReallySmallRuntimeBuilder {

    /**
     * Builds a CisProxyFactoryExtensionPoint from the message factory and interface contract
     * mapper. It returns that extension point's class proxy factory and registers both the
     * extension point and the mapper in the registry, so later type-based lookups resolve to these
     * instances.
     */
    public static ProxyFactory createProxyFactory(ExtensionPointRegistry registry,
            InterfaceContractMapper mapper,
            MessageFactory messageFactory) {
        CisProxyFactoryExtensionPoint proxyFactoryExtensionPoint =
                new CisProxyFactoryExtensionPoint(messageFactory, mapper);
        // The caller gets the class proxy factory held by the extension point, not the extension
        // point itself.
        ProxyFactory proxyFactory = proxyFactoryExtensionPoint.getClassProxyFactory();

        // Both registrations change the shared registry, so this method has side effects beyond
        // its return value.
        registry.addExtensionPoint(proxyFactoryExtensionPoint);
        registry.addExtensionPoint(mapper);

        return proxyFactory;
    }

    /**
     * Gathers the collaborators the activator needs from the registry: wire processors, StAX
     * processors, provider factories, endpoint resolver factories, the Java interface factory, the
     * request context factory and the conversation manager. It combines them with the arguments in
     * a new CisCompositeActivator. Each call also adds a new CISBindingProviderFactory to the
     * shared provider factory extension point, so calling it twice adds two.
     */
    public static CompositeActivator createCompositeActivator(ExtensionPointRegistry registry,
            AssemblyFactory assemblyFactory,
            MessageFactory messageFactory,
            SCABindingFactory scaBindingFactory,
            InterfaceContractMapper mapper,
            ProxyFactory proxyFactory,
            ScopeRegistry scopeRegistry,
            WorkScheduler workScheduler) {

        //---------------------------------------------------
        // Create a wire processor
        RuntimeWireProcessorExtensionPoint wireProcessors =
                registry.getExtensionPoint(RuntimeWireProcessorExtensionPoint.class);
        // Wraps the registered wire processors in one ExtensibleWireProcessor, which the activator
        // uses as a single processor.
        RuntimeWireProcessor wireProcessor = new ExtensibleWireProcessor(wireProcessors);

        //---------------------------------------------------
        // Get the StAX artifact processor extension point
        StAXArtifactProcessorExtensionPoint processors =
            registry.getExtensionPoint(StAXArtifactProcessorExtensionPoint.class);

        //---------------------------------------------------
        // Get the provider factories and add the CIS binding provider factory
        ProviderFactoryExtensionPoint providerFactories = registry.getExtensionPoint(ProviderFactoryExtensionPoint.class);
        // Changes the shared ProviderFactoryExtensionPoint in place, so the CIS binding provider
        // is also visible to any other code that reads provider factories from this registry.
        providerFactories.addProviderFactory(new CISBindingProviderFactory(registry));

        //---------------------------------------------------
        EndpointResolverFactoryExtensionPoint endpointResolverFactories =
                registry.getExtensionPoint(EndpointResolverFactoryExtensionPoint.class);

        //---------------------------------------------------
        // Get the java interface factory
        ModelFactoryExtensionPoint modelFactories =
                registry.getExtensionPoint(ModelFactoryExtensionPoint.class);
        // The Java interface factory is fetched from the model factories by class rather than
        // created here.
        JavaInterfaceFactory javaInterfaceFactory = modelFactories.getFactory(JavaInterfaceFactory.class);

        //---------------------------------------------------
        // Get the request context factory
        ContextFactoryExtensionPoint contextFactories =
                registry.getExtensionPoint(ContextFactoryExtensionPoint.class);
        RequestContextFactory requestContextFactory = contextFactories.getFactory(RequestContextFactory.class);

        //---------------------------------------------------
        // Grab the ConversationManager
        UtilityExtensionPoint utilities = registry.getExtensionPoint(UtilityExtensionPoint.class);
        // The conversation manager comes from the utility extension point, so the activator shares
        // whichever instance is registered there.
        ConversationManager conversationManager = utilities.getUtility(ConversationManager.class);

        //---------------------------------------------------
        // Create the CIS composite activator
        CompositeActivator compositeActivator =
                new CisCompositeActivator(assemblyFactory,
                        messageFactory,
                        javaInterfaceFactory,
                        scaBindingFactory,
                        mapper,
                        scopeRegistry,
                        workScheduler,
                        wireProcessor,
                        requestContextFactory,
                        proxyFactory,
                        providerFactories,
                        endpointResolverFactories,
                        processors,
                        conversationManager);
        return compositeActivator;
    }

    /**
     * Builds the contribution-processing chain: plain and validating XML input factories, a StAX
     * artifact processor, a composite document processor, a package processor, a contribution
     * listener and a local repository. All of these feed a new CisSCAContributionService. Both
     * input factories are also added to the shared model factories. An IOException while the
     * repository is being created surfaces as ActivationException.
     */
    public static ContributionService createContributionService(ClassLoader tuscanyClassLoader,
            ExtensionPointRegistry registry,
            ContributionFactory contributionFactory,
            AssemblyFactory assemblyFactory,
            PolicyFactory policyFactory,
            InterfaceContractMapper mapper,
            List<SCADefinitions> policyDefinitions,
            ModelResolver policyDefinitionResolver,
            Monitor monitor) throws ActivationException {

        final ModelFactoryExtensionPoint modelFactories =
                registry.getExtensionPoint(ModelFactoryExtensionPoint.class);

        //---------------------------------------------------
        // Create a standard XML input factory
        XMLInputFactory inputFactory = AccessController.doPrivileged(new PrivilegedAction<XMLInputFactory>() {
            @Override
            public XMLInputFactory run() {
                // JAXP factory lookup may read system properties and classpath resources, so it
                // runs inside doPrivileged and works under a SecurityManager even when callers
                // have fewer permissions.
                return XMLInputFactory.newInstance();
            }
        });

        // Adding the plain input factory to the shared model factories lets other components fetch
        // the same instance.
        modelFactories.addFactory(inputFactory);

        //---------------------------------------------------
        // Create a validating XML input factory
        ValidationSchemaExtensionPoint schemas = new DefaultValidationSchemaExtensionPoint();
        // Wraps the plain input factory with a newly created schema extension point and the
        // monitor. Reads through this factory can validate against those schemas and report to the
        // monitor.
        XMLInputFactory validatingInputFactory = new DefaultValidatingXMLInputFactory(inputFactory, schemas, monitor);

        // The validating factory is added to the model factories as well, next to the plain one.
        modelFactories.addFactory(validatingInputFactory);

        //---------------------------------------------------
        // Get the StAX artifact processor extension point
        StAXArtifactProcessorExtensionPoint staxProcessors = registry.getExtensionPoint(StAXArtifactProcessorExtensionPoint.class);

        // Create a standard XML output factory
        XMLOutputFactory outputFactory = AccessController.doPrivileged(new PrivilegedAction<XMLOutputFactory>() {
            @Override
            public XMLOutputFactory run() {
                // The output factory is not added to the model factories; it is only passed to the
                // StAX artifact processor below.
                return XMLOutputFactory.newInstance();
            }
        });

        // Create an extensible StAX artifact processor
        ExtensibleStAXArtifactProcessor staxProcessor =
            new ExtensibleStAXArtifactProcessor(staxProcessors, inputFactory, outputFactory, monitor);

        //---------------------------------------------------
        // Get the document processor extension point and add the composite document processor
        URLArtifactProcessorExtensionPoint documentProcessors =
                registry.getExtensionPoint(URLArtifactProcessorExtensionPoint.class);

        documentProcessors.getProcessor(Composite.class);

        final DocumentBuilderFactory documentBuilderFactory =
            AccessController.doPrivileged(new PrivilegedAction<DocumentBuilderFactory>() {
            @Override
            public DocumentBuilderFactory run() {
                return DocumentBuilderFactory.newInstance();
            }
        });

        // Composite documents are parsed through the validating input factory, unlike the StAX
        // processor, which was given the plain factory. The policy definitions are passed in so
        // composites can refer to them.
        documentProcessors.addArtifactProcessor(new CompositeDocumentProcessor(staxProcessor,
                                                                                validatingInputFactory,
                                                                                documentBuilderFactory,
                                                                                policyDefinitions,
                                                                                monitor));

        //---------------------------------------------------
        // Get the model resolver extension point
        ModelResolverExtensionPoint modelResolvers = registry.getExtensionPoint(ModelResolverExtensionPoint.class);

        TypeDescriber describer = new PackageTypeDescriberImpl();
        // The type describer works out a package's type, and the package processor hands the
        // package to the processor registered for that type in PackageProcessorExtensionPoint.
        ExtensiblePackageProcessor packageProcessor = new ExtensiblePackageProcessor(registry.getExtensionPoint(PackageProcessorExtensionPoint.class), describer, monitor);

        // Fans contribution events out to every listener registered in the
        // ContributionListenerExtensionPoint.
        ExtensibleContributionListener contributionListener =
                new ExtensibleContributionListener(registry.getExtensionPoint(ContributionListenerExtensionPoint.class));

        //---------------------------------------------------
        // Create a local repository
        ContributionRepositoryImpl contributionRepository;
        try {
            // The repository is given the relative location "target" and the plain input factory.
            contributionRepository = new ContributionRepositoryImpl("target", inputFactory, monitor);
        } catch (IOException e) {
            // Wrapping the IOException keeps ActivationException as the only checked exception
            // this method declares.
            throw new ActivationException(e);
        }

        //---------------------------------------------------
        // Create a contribution service
        ExtensibleURLArtifactProcessor documentProcessor = new ExtensibleURLArtifactProcessor(documentProcessors, monitor);

        // The service receives both the dispatching document processor, which includes the
        // composite processor added above, and the StAX processor. It also receives the registry,
        // model factories and policy resolver, so it can resolve models during contribution.
        ContributionService contributionService = new CisSCAContributionService(contributionRepository,
                                                                                packageProcessor,
                                                                                documentProcessor,
                                                                                staxProcessor,
                                                                                contributionListener,
                                                                                policyDefinitionResolver,
                                                                                modelResolvers,
                                                                                modelFactories,
                                                                                assemblyFactory,
                                                                                contributionFactory,
                                                                                inputFactory,
                                                                                policyDefinitions,
                                                                                registry,
                                                                                monitor);
        return contributionService;
    }

    /**
     * Creates and registers a ScopeRegistry
     */
    public static ScopeRegistry createScopeRegistry(ExtensionPointRegistry registry) {
        // The concrete ScopeRegistryImpl reference is kept because that instance is what gets
        // added to the registry at the end.
        ScopeRegistryImpl scopeRegistryImpl = new ScopeRegistryImpl();
        ScopeRegistry scopeRegistry = scopeRegistryImpl;

        // Four scope container factories are registered: composite, the CIS stateless factory,
        // request and conversational. The conversational one is built with a null argument.
        ScopeContainerFactory[] factories = new ScopeContainerFactory[] {
                new CompositeScopeContainerFactory(),
                new CisStatelessScopeContainerFactory(),
                new RequestScopeContainerFactory(),
                new ConversationalScopeContainerFactory(null)
        };

        for (ScopeContainerFactory f : factories) {
            // Each factory is registered in array order.
            scopeRegistry.register(f);
        }

        // Registering the scope registry makes it available to later lookups;
        // createCompositeActivator also receives it directly as an argument.
        registry.addExtensionPoint(scopeRegistryImpl);
        return scopeRegistry;
    }

}
