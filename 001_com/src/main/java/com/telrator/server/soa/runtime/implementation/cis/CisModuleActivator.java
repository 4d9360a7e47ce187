/*
 * Adds the CIS extensions to a Tuscany extension registry in start and removes them in stop. start
 * removes a data binding when it is present, registers StAX processors for the CIS implementation,
 * local, REST and HTTP bindings, and creates a PathMap that is both registered as an extension
 * point and given to the CIS provider factory. The fields keep the exact instances created in
 * start so that stop can remove those same objects; stop therefore depends on start having run
 * first.
 */
package com.telrator.server.soa.runtime.implementation.cis;

import com.telrator.server.soa.runtime.binding.http.HTTPBinding;
import com.telrator.server.soa.runtime.binding.http.HTTPBindingFactory;
import com.telrator.server.soa.runtime.binding.local.CISLocalBindingFactory;
import com.telrator.server.soa.runtime.binding.local.implement.CISLocalBindingProcessor;
import com.telrator.server.soa.runtime.binding.rest.RestBindingFactory;
import com.telrator.server.soa.runtime.binding.rest.impl.RestBindingProcessor;
import com.telrator.server.soa.runtime.implementation.cis.dispatch.PathMap;
import com.telrator.server.soa.runtime.implementation.cis.xml.CisImplementationProcessor;

import javax.xml.namespace.QName;

import org.apache.tuscany.sca.assembly.AssemblyFactory;
import org.apache.tuscany.sca.assembly.ExtensionFactory;
import org.apache.tuscany.sca.assembly.xml.DefaultBeanModelProcessor;
import org.apache.tuscany.sca.contribution.ModelFactoryExtensionPoint;
import org.apache.tuscany.sca.contribution.processor.StAXArtifactProcessorExtensionPoint;
import org.apache.tuscany.sca.core.ExtensionPointRegistry;
import org.apache.tuscany.sca.core.ModuleActivator;
import org.apache.tuscany.sca.databinding.DataBindingExtensionPoint;
import org.apache.tuscany.sca.databinding.TransformerExtensionPoint;
import org.apache.tuscany.sca.databinding.impl.MediatorImpl;
import org.apache.tuscany.sca.implementation.java.injection.JavaPropertyValueObjectFactory;
import org.apache.tuscany.sca.interfacedef.java.JavaInterfaceFactory;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLFactory;
import org.apache.tuscany.sca.policy.PolicyFactory;
import org.apache.tuscany.sca.provider.ProviderFactoryExtensionPoint;

public class CisModuleActivator implements ModuleActivator {

    /**
     * Key of the Tuscany data binding that start removes.
     */
    private static final String SAXON_VALUE_BINDING = "net.sf.saxon.value.Value";

    private CisImplementationProcessor cisArtifactProcessor;
    private CISLocalBindingProcessor cisLocalBindingProcessor;
    private RestBindingProcessor restBindingProcessor;
    private DefaultBeanModelProcessor httpBeanProcessor;
    private PathMap pmap;
    private CisImplementationProviderFactory providerFactory;

   /**
    * Contributes nothing through this method; the PathMap is added to the registry inside start
    * instead.
    */
   public Object[] getExtensionPoints() {
        return null;
    }

    @Override
    public void start(ExtensionPointRegistry registry) {

        // This one model-factory extension point supplies every binding, assembly, WSDL, policy
        // and extension factory used below.
        ModelFactoryExtensionPoint factories = registry.getExtensionPoint(ModelFactoryExtensionPoint.class);


        // Look up extension points
        DataBindingExtensionPoint dataBindings = registry.getExtensionPoint(DataBindingExtensionPoint.class);
        TransformerExtensionPoint transformers = registry.getExtensionPoint(TransformerExtensionPoint.class);
        // Tuscany's Saxon value binding binds net.sf.saxon.value.Value, which the served Saxon-HE
        // (9.6, for XQuery 3.0) no longer has: left in, it fails the introspection of Java types.
        if (dataBindings.getDataBinding(SAXON_VALUE_BINDING) != null) {
            dataBindings.removeDataBinding(SAXON_VALUE_BINDING);
        }

        JavaInterfaceFactory javaFactory = factories.getFactory(JavaInterfaceFactory.class);

        HTTPBindingFactory httpBindingFactory = factories.getFactory(HTTPBindingFactory.class);
        RestBindingFactory restBindingFactory = factories.getFactory(RestBindingFactory.class);
        CISLocalBindingFactory localBindingFactory = factories.getFactory(CISLocalBindingFactory.class);
        AssemblyFactory assemblyFactory = factories.getFactory(AssemblyFactory.class);
        WSDLFactory wsdlFactory = factories.getFactory(WSDLFactory.class);
        PolicyFactory policyFactory = factories.getFactory(PolicyFactory.class);
        ExtensionFactory extensionFactory = factories.getFactory(ExtensionFactory.class);


        // XML artifact processors
        cisArtifactProcessor = new CisImplementationProcessor(assemblyFactory, wsdlFactory, registry);
        cisLocalBindingProcessor = new CISLocalBindingProcessor(factories);
        restBindingProcessor = new RestBindingProcessor(restBindingFactory);

        // Elements named binding.http in this namespace are read by a generic bean processor into
        // HTTPBinding objects built by the HTTP binding factory.
        QName qname = new QName("http://www.telrator.com/xmlns/sca/1.0", "binding.http");
        httpBeanProcessor = new DefaultBeanModelProcessor(assemblyFactory, extensionFactory, policyFactory,
                qname, HTTPBinding.class, httpBindingFactory, null);

        StAXArtifactProcessorExtensionPoint staxProcessors = registry.getExtensionPoint(StAXArtifactProcessorExtensionPoint.class);
        staxProcessors.addArtifactProcessor(cisArtifactProcessor);
        staxProcessors.addArtifactProcessor(cisLocalBindingProcessor);
        staxProcessors.addArtifactProcessor(restBindingProcessor);
        staxProcessors.addArtifactProcessor(httpBeanProcessor);


        // The mediator built on the registry backs the property-value factory that is passed to
        // the provider factory.
        MediatorImpl mediator = new MediatorImpl(registry);
        JavaPropertyValueObjectFactory javaPropertyValueObjectFactory = new JavaPropertyValueObjectFactory(mediator);

        pmap = new PathMap();

        // The same PathMap instance is registered here and given to the provider factory, so both
        // share one map.
        registry.addExtensionPoint(pmap);

        providerFactory = new CisImplementationProviderFactory(pmap, javaPropertyValueObjectFactory);

        ProviderFactoryExtensionPoint providerFactories = registry.getExtensionPoint(ProviderFactoryExtensionPoint.class);
        providerFactories.addProviderFactory(providerFactory);
    }

    @Override
    public void stop(ExtensionPointRegistry registry) {
        StAXArtifactProcessorExtensionPoint staxProcessors = registry.getExtensionPoint(StAXArtifactProcessorExtensionPoint.class);
        staxProcessors.removeArtifactProcessor(cisArtifactProcessor);
        staxProcessors.removeArtifactProcessor(cisLocalBindingProcessor);
        staxProcessors.removeArtifactProcessor(restBindingProcessor);
        staxProcessors.removeArtifactProcessor(httpBeanProcessor);

        registry.removeExtensionPoint(pmap);

        ProviderFactoryExtensionPoint providerFactories = registry.getExtensionPoint(ProviderFactoryExtensionPoint.class);
        providerFactories.removeProviderFactory(providerFactory);
    }

}
