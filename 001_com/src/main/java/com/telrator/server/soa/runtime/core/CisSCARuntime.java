/*
 * Starts the stock Tuscany runtime, then builds a proxy factory, a scope registry, a contribution
 * service and a composite activator through CisSCARuntimeBuilder. The three getters below return
 * the proxy factory, contribution service and activator in place of the stock ones. start must run
 * before these getters are used, since until then they return null. The contribution service is
 * registered back into the registry as a utility, and the providers' SCA definitions are loaded
 * last into the list and resolver it was given.
 */
package com.telrator.server.soa.runtime.core;

import java.util.ArrayList;
import java.util.List;

import org.apache.tuscany.sca.assembly.SCABindingFactory;
import org.apache.tuscany.sca.contribution.ContributionFactory;
import org.apache.tuscany.sca.contribution.ModelFactoryExtensionPoint;
import org.apache.tuscany.sca.contribution.processor.URLArtifactProcessor;
import org.apache.tuscany.sca.contribution.processor.URLArtifactProcessorExtensionPoint;
import org.apache.tuscany.sca.contribution.resolver.DefaultModelResolver;
import org.apache.tuscany.sca.contribution.resolver.ModelResolver;
import org.apache.tuscany.sca.contribution.service.ContributionService;
import org.apache.tuscany.sca.core.ExtensionPointRegistry;
import org.apache.tuscany.sca.core.UtilityExtensionPoint;
import org.apache.tuscany.sca.core.assembly.ActivationException;
import org.apache.tuscany.sca.core.assembly.CompositeActivator;
import org.apache.tuscany.sca.core.invocation.ProxyFactory;
import org.apache.tuscany.sca.definitions.SCADefinitions;
import org.apache.tuscany.sca.definitions.impl.SCADefinitionsImpl;
import org.apache.tuscany.sca.definitions.util.SCADefinitionsUtil;
import org.apache.tuscany.sca.interfacedef.InterfaceContractMapper;
import org.apache.tuscany.sca.invocation.MessageFactory;
import org.apache.tuscany.sca.monitor.MonitorFactory;
import org.apache.tuscany.sca.node.impl.RuntimeBootStrapper;
import org.apache.tuscany.sca.policy.PolicyFactory;
import org.apache.tuscany.sca.provider.SCADefinitionsProvider;
import org.apache.tuscany.sca.provider.SCADefinitionsProviderExtensionPoint;
import org.apache.tuscany.sca.work.WorkScheduler;

/**
 * The runtime of CisSCADomain: the stock Tuscany runtime, whose proxy factory, scope registry,
 * contribution service and composite activator are then built by CisSCARuntimeBuilder.
 */
public class CisSCARuntime extends RuntimeBootStrapper {

    /**
     * The loader the runtime was built with, used in start only to create the contribution
     * service.
     */
    private final ClassLoader classLoader;
    /**
     * These three are set in start and stay null before it.
     */
    private ProxyFactory proxyFactory;
    private ContributionService contributionService;
    private CompositeActivator compositeActivator;

    public CisSCARuntime(ClassLoader classLoader) {
        super(classLoader);
        this.classLoader = classLoader;
    }

    @Override
    public void start() throws ActivationException {
        // The stock start must come first, because it creates the extension point registry and
        // assembly factory that every step below reads.
        super.start();
        ExtensionPointRegistry registry = getExtensionPointRegistry();
        UtilityExtensionPoint utilities = registry.getExtensionPoint(UtilityExtensionPoint.class);
        ModelFactoryExtensionPoint factories = registry.getExtensionPoint(ModelFactoryExtensionPoint.class);
        InterfaceContractMapper mapper = utilities.getUtility(InterfaceContractMapper.class);
        MessageFactory messageFactory = factories.getFactory(MessageFactory.class);

        // Both are empty here and are filled only by loadSCADefinitions at the end of start.
        List<SCADefinitions> policyDefinitions = new ArrayList<SCADefinitions>();
        ModelResolver policyDefinitionsResolver = new DefaultModelResolver();
        // Built before the activator, which takes it as an argument.
        proxyFactory = CisSCARuntimeBuilder.createProxyFactory(registry, mapper, messageFactory);
        contributionService = CisSCARuntimeBuilder.createContributionService(classLoader, registry,
                factories.getFactory(ContributionFactory.class), getAssemblyFactory(),
                factories.getFactory(PolicyFactory.class), mapper, policyDefinitions, policyDefinitionsResolver,
                utilities.getUtility(MonitorFactory.class).createMonitor());
        // Anyone who asks the registry's utilities for a ContributionService after this point gets
        // this instance.
        utilities.addUtility(contributionService);
        compositeActivator = CisSCARuntimeBuilder.createCompositeActivator(registry, getAssemblyFactory(),
                messageFactory, factories.getFactory(SCABindingFactory.class), mapper, proxyFactory,
                CisSCARuntimeBuilder.createScopeRegistry(registry), utilities.getUtility(WorkScheduler.class));
        // Runs last, so the list and resolver that the contribution service holds are filled only
        // after it was created.
        loadSCADefinitions(registry, policyDefinitions, policyDefinitionsResolver);
    }

    /** Loads the SCA definitions of the runtime's providers, as the stock runtime does for its own. */
    @SuppressWarnings("unchecked")
    private static void loadSCADefinitions(ExtensionPointRegistry registry, List<SCADefinitions> policyDefinitions,
                                           ModelResolver resolver) throws ActivationException {
        try {
            // This is the processor the registry has for SCADefinitions, and it is used only for
            // the final resolve.
            URLArtifactProcessor<SCADefinitions> processor = registry.getExtensionPoint(
                    URLArtifactProcessorExtensionPoint.class).getProcessor(SCADefinitions.class);
            SCADefinitions definitions = new SCADefinitionsImpl();
            // Every provider's definitions are merged into one object. With no providers, the list
            // still receives a single empty definitions object.
            for (SCADefinitionsProvider provider : registry.getExtensionPoint(
                    SCADefinitionsProviderExtensionPoint.class).getSCADefinitionsProviders()) {
                SCADefinitionsUtil.aggregateSCADefinitions(provider.getSCADefinition(), definitions);
            }
            policyDefinitions.add(definitions);
            // Intents, policy sets, binding types and implementation types all go into the
            // resolver before resolve, so they are available to it.
            for (Object model : definitions.getPolicyIntents()) {
                resolver.addModel(model);
            }
            for (Object model : definitions.getPolicySets()) {
                resolver.addModel(model);
            }
            for (Object model : definitions.getBindingTypes()) {
                resolver.addModel(model);
            }
            for (Object model : definitions.getImplementationTypes()) {
                resolver.addModel(model);
            }
            processor.resolve(definitions, resolver);
        } catch (Exception e) {
            // Any exception, checked or unchecked, surfaces as ActivationException, which makes
            // start fail.
            throw new ActivationException(e);
        }
    }

    /**
     * Returns null until start has run.
     */
    @Override
    public ContributionService getContributionService() {
        return contributionService;
    }

    @Override
    public CompositeActivator getCompositeActivator() {
        return compositeActivator;
    }

    @Override
    public ProxyFactory getProxyFactory() {
        return proxyFactory;
    }
}
