/*
 * Extends Tuscany's contribution service with a constructor only, so contribute and remove, as
 * CisSCADomain calls them, run ContributionServiceImpl's code over the repository, processors and
 * resolvers given here.
 */
package com.telrator.server.soa.runtime.core;

import java.util.List;

import javax.xml.stream.XMLInputFactory;

import org.apache.tuscany.sca.assembly.AssemblyFactory;
import org.apache.tuscany.sca.contribution.ContributionFactory;
import org.apache.tuscany.sca.contribution.ModelFactoryExtensionPoint;
import org.apache.tuscany.sca.contribution.processor.PackageProcessor;
import org.apache.tuscany.sca.contribution.processor.StAXArtifactProcessor;
import org.apache.tuscany.sca.contribution.processor.URLArtifactProcessor;
import org.apache.tuscany.sca.contribution.resolver.ModelResolver;
import org.apache.tuscany.sca.contribution.resolver.ModelResolverExtensionPoint;
import org.apache.tuscany.sca.contribution.service.ContributionRepository;
import org.apache.tuscany.sca.contribution.service.ExtensibleContributionListener;
import org.apache.tuscany.sca.contribution.service.impl.ContributionServiceImpl;
import org.apache.tuscany.sca.core.ExtensionPointRegistry;
import org.apache.tuscany.sca.definitions.SCADefinitions;
import org.apache.tuscany.sca.monitor.Monitor;

/**
 * Reads, resolves and keeps the contributions of the SOA runtime.
 */
public class CisSCAContributionService extends ContributionServiceImpl {

    /**
     * In CisSCARuntime.start, the policy definitions list and resolver given to
     * CisSCARuntimeBuilder.createContributionService are still empty at that point.
     * loadSCADefinitions fills them only after the contribution service exists and has been
     * registered as a utility.
     */
    public CisSCAContributionService(ContributionRepository repository, PackageProcessor packageProcessor,
                                     URLArtifactProcessor documentProcessor, StAXArtifactProcessor staxProcessor,
                                     ExtensibleContributionListener contributionListener,
                                     ModelResolver policyDefinitionsResolver, ModelResolverExtensionPoint modelResolvers,
                                     ModelFactoryExtensionPoint modelFactories, AssemblyFactory assemblyFactory,
                                     ContributionFactory contributionFactory, XMLInputFactory xmlFactory,
                                     List<SCADefinitions> policyDefinitions, ExtensionPointRegistry registry,
                                     Monitor monitor) {
        // No argument is checked or replaced, so a null passed in reaches ContributionServiceImpl
        // as it is, and the order must follow the superclass constructor.
        super(repository, packageProcessor, documentProcessor, staxProcessor, contributionListener,
              policyDefinitionsResolver, modelResolvers, modelFactories, assemblyFactory, contributionFactory,
              xmlFactory, policyDefinitions, registry, monitor);
    }
}
