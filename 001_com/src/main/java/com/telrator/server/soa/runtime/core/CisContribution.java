/*
 * Builds an SCA contribution whose deployables are a provider composite and a consumer composite,
 * taken from the domain composite's includes when they are there and created empty otherwise. The
 * constructor gets the model factories from the extension point registry, wraps the two composites
 * in a ProviderRegistry and a ConsumerRegistry, and adds both registries as model factories;
 * release() removes them again. init picks one of two builders by composite type, and each builder
 * replaces the provider composite with a freshly assembled hello-world composite that is bound to
 * a WSDL web service and printed as XML. getDeployables and getArtifacts then expose the two
 * composites, each artifact carrying the URI and model of one composite.
 */
package com.telrator.server.soa.runtime.core;

import com.telrator.server.soa.model.assembly.ConsumerRegistry;
import com.telrator.server.soa.model.assembly.ProviderRegistry;
import com.telrator.server.soa.runtime.implementation.cis.CisImplementation;
import com.telrator.server.soa.runtime.implementation.cis.CisImplementationFactory;
import com.telrator.server.soa.runtime.implementation.cis.impl.CisImplementationFactoryImpl;
import com.telrator.server.soa.runtime.test.HelloWorldClientImpl;
import com.telrator.server.soa.runtime.test.HelloWorldService;
import com.telrator.server.soa.runtime.test.HelloWorldServiceImpl;
import com.telrator.server.soa.runtime.test.WSBindingHelper;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

import org.apache.axiom.om.OMElement;
import org.apache.tuscany.sca.assembly.AbstractReference;
import org.apache.tuscany.sca.assembly.AbstractService;
import org.apache.tuscany.sca.assembly.AssemblyFactory;
import org.apache.tuscany.sca.assembly.Component;
import org.apache.tuscany.sca.assembly.ComponentReference;
import org.apache.tuscany.sca.assembly.ComponentService;
import org.apache.tuscany.sca.assembly.Composite;
import org.apache.tuscany.sca.assembly.CompositeReference;
import org.apache.tuscany.sca.assembly.CompositeService;
import org.apache.tuscany.sca.assembly.ConstrainingType;
import org.apache.tuscany.sca.assembly.Multiplicity;
import org.apache.tuscany.sca.assembly.Reference;
import org.apache.tuscany.sca.assembly.Service;
import org.apache.tuscany.sca.binding.ws.DefaultWebServiceBindingFactory;
import org.apache.tuscany.sca.binding.ws.WebServiceBinding;
import org.apache.tuscany.sca.binding.ws.WebServiceBindingFactory;
import org.apache.tuscany.sca.contribution.Artifact;
import org.apache.tuscany.sca.contribution.Contribution;
import org.apache.tuscany.sca.contribution.Export;
import org.apache.tuscany.sca.contribution.Import;
import org.apache.tuscany.sca.contribution.ModelFactoryExtensionPoint;
import org.apache.tuscany.sca.contribution.processor.ExtensibleStAXArtifactProcessor;
import org.apache.tuscany.sca.contribution.processor.StAXArtifactProcessorExtensionPoint;
import org.apache.tuscany.sca.contribution.resolver.ModelResolver;
import org.apache.tuscany.sca.contribution.service.ContributionReadException;
import org.apache.tuscany.sca.core.ExtensionPointRegistry;
import org.apache.tuscany.sca.core.UtilityExtensionPoint;
import org.apache.tuscany.sca.implementation.java.IntrospectionException;
import org.apache.tuscany.sca.implementation.java.JavaImplementation;
import org.apache.tuscany.sca.implementation.java.JavaImplementationFactory;
import org.apache.tuscany.sca.interfacedef.InterfaceContract;
import org.apache.tuscany.sca.interfacedef.InvalidInterfaceException;
import org.apache.tuscany.sca.interfacedef.java.JavaInterfaceFactory;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLFactory;
import org.apache.tuscany.sca.monitor.Monitor;
import org.apache.tuscany.sca.monitor.MonitorFactory;

/**
 * The contribution is itself a CisArtifactImpl, while the artifacts it lists are separate
 * CisArtifactImpl instances made on each call.
 */
public class CisContribution extends CisArtifactImpl implements Contribution {
    /**
     * Only getModelResolver and setModelResolver read or write this field; none of the builders
     * consult it.
     */
    private ModelResolver modelResolver;

    /**
     * Provider composite: the domain include named provider.composite, or a new one made by the
     * constructor, until an init builder replaces it. getDeployables returns it first.
     */
    private Composite defaultComposite;
    /**
     * Consumer composite: set once by the constructor and never replaced, so it stays the object
     * handed to consumerRegistry.
     */
    private Composite defaultConsumerComposite;

    /**
     * Name the init builders give to a new composite before renaming it further down.
     */
    public static final QName NAME = new QName("http://www.telrator.com/cis/2007/default-composite");

    private JavaImplementationFactory jimf;
    private JavaInterfaceFactory jiff;
    
    private ExtensionPointRegistry registry;
    /**
     * Model factory extension point that the four factories come from; the two registries are also
     * added to and removed from it, so release() needs it set.
     */
    private ModelFactoryExtensionPoint factories;
    private AssemblyFactory af;
    private WSDLFactory wsdlFactory;
    /**
     * Stays null when the registry has no MonitorFactory; it is passed as it is to the StAX
     * processor that prints the composite.
     */
    private Monitor monitor;
    
    /**
     * WSDL locations handed to WSBindingHelper: init uses WSDL for the "ws" and "cis" types and
     * WSDL_JMS for "cisjms".
     */
    private static final String WSDL = "/resources/wsdl/helloworld.wsdl";
    private static final String WSDL_JMS = "/resources/wsdl/helloworldjms.wsdl";
    /**
     * Names looked up in the loaded WSDL: WSDL_NS is the namespace given to WSBindingHelper,
     * WSDL_SERVICE and WSDL_PORT pick the binding's service and port, and WSDL_PORT_TYPE gives the
     * interface for the cis builder.
     */
    private static final String WSDL_NS = "http://helloworld";
    private static final String WSDL_SERVICE = "HelloWorldService";
    private static final String WSDL_PORT_TYPE = "HelloWorld";
    private static final String WSDL_PORT = "HelloWorldSoapPort";
    private static final String WSDL_BINDING = "HelloWorldSoapBinding";
    private static final String WSDL_ADDRESS = "http://localhost:8085/sample-helloworldws-async-1.0-incubator-SNAPSHOT/services/HelloWorldWebService";

    /**
     * Both registries are built by the constructor around the two composites and added as model
     * factories; release() reverses both steps.
     */
    private ProviderRegistry providerRegistry;
    private ConsumerRegistry consumerRegistry;

    /**
     * Any exception here releases the registries added so far and is rethrown as an
     * IllegalStateException, so no partly built contribution is returned.
     */
    public CisContribution(ExtensionPointRegistry registry, Composite domainComposite) {
        super();
        try {
            final String property = System.getProperty("compositeType");
            this.registry = registry;
            // All model factories come from this one extension point, and every builder below uses
            // af, while jiff, jimf and wsdlFactory are each used by only one of them.
            factories = registry.getExtensionPoint(ModelFactoryExtensionPoint.class);
            af = factories.getFactory(AssemblyFactory.class);
            jiff  = factories.getFactory(JavaInterfaceFactory.class);
            jimf  = factories.getFactory(JavaImplementationFactory.class);
            wsdlFactory = factories.getFactory(WSDLFactory.class);
            // Keeps the includes whose QName local part is provider.composite or
            // consumer.composite. When several match, the last one wins; a null domain composite
            // goes straight to the fallbacks.
            if( domainComposite != null ){
                for( Composite include : domainComposite.getIncludes() ){
                    if( include.getName()!=null && include.getName().getLocalPart()!=null && include.getName().getLocalPart().equals("provider.composite") )
                        defaultComposite = include;
                    if( include.getName()!=null && include.getName().getLocalPart()!=null && include.getName().getLocalPart().equals("consumer.composite") )
                        defaultConsumerComposite = include;
                }
            }
            
            // Fallbacks when no include matched: the provider composite gets URI CIS and the
            // consumer composite URI DataSource, each with the same local name the search above
            // looks for.
            if( defaultComposite==null ){
                defaultComposite = af.createComposite();
                defaultComposite.setURI("CIS");
                defaultComposite.setName(new QName("provider.composite"));
            }
            if( defaultConsumerComposite==null ){
                defaultConsumerComposite = af.createComposite();
                defaultConsumerComposite.setURI("DataSource");
                defaultConsumerComposite.setName(new QName("consumer.composite"));
            }
            // The registries are created only after both composites are set, so each one receives
            // a non-null composite.
            providerRegistry = new ProviderRegistry(registry, defaultComposite);
            // Adding the registry makes it reachable through the factory extension point for
            // everything that shares this registry, until release() removes it.
            factories.addFactory(providerRegistry);
            
            consumerRegistry = new ConsumerRegistry(registry, defaultConsumerComposite);
            factories.addFactory(consumerRegistry);
            
            UtilityExtensionPoint utilities = this.registry.getExtensionPoint(UtilityExtensionPoint.class);
            MonitorFactory monitorFactory = utilities.getUtility(MonitorFactory.class);
            if( monitorFactory!=null )
                monitor = monitorFactory.createMonitor();
        }catch(Exception e){
            // release() checks each registry for null, so it undoes only the registrations that
            // were done before the failure. A registry is non-null only after factories was set,
            // so the removal calls always find their extension point.
            release();
            throw new IllegalStateException("Failed to create contribution", e);
        }
    }
    
    /**
     * Dispatches on the composite type: null or "ws" builds the Java client/service pair, and
     * "cis" or "cisjms" builds a CisImplementation service from the plain WSDL or the JMS WSDL.
     * Any other value builds nothing and leaves the constructor's provider composite in place.
     */
    public void init(String servicePath, String compositeType) throws IntrospectionException, InvalidInterfaceException, ContributionReadException, URISyntaxException, MalformedURLException{
        if (compositeType == null || "ws".equals(compositeType)) {
            initWSBinding(servicePath);
        } else if ("cis".equals(compositeType)) {
            initCisImplementation(servicePath, WSDL);
        } else if ("cisjms".equals(compositeType)) {
            initCisImplementation(servicePath, WSDL_JMS);
        }
        
    }
    
    /**
     * Assembles a single component whose CisImplementation offers the WSDL port type as its
     * service. That service is promoted to a composite service that carries a web service binding
     * to the WSDL's service and port, and the wsdl argument chooses which WSDL WSBindingHelper
     * loads.
     */
    public void initCisImplementation(String servicePath, String wsdl) throws IntrospectionException, InvalidInterfaceException, ContributionReadException, MalformedURLException, URISyntaxException {
        
        // This overwrites the composite found or made by the constructor, so getDeployables and
        // getArtifacts report the new composite from here on.
        defaultComposite = af.createComposite();
        defaultComposite.setName(NAME);
        
        CisImplementationFactory cisimf = new CisImplementationFactoryImpl();
        WSBindingHelper wsBindingHelper = new WSBindingHelper(registry, wsdl, WSDL_NS);
        WebServiceBindingFactory wsbf = new DefaultWebServiceBindingFactory();

        // create the abstract service interface based on
        // the interface in the WSDL for the service component
        InterfaceContract scaInterface = wsdlFactory.createWSDLInterfaceContract();
        // The interface comes from the WSDL port type, and this one contract is shared by the
        // implementation service, the component's service and the composite service.
        scaInterface.setInterface(wsBindingHelper.getWSDLInterface(WSDL_PORT_TYPE));

        // Assemble the service side.
        // A SCA component that as an implementation an HelloWorld service
        // Service interface set to the SCA service interface contract
        Component scaServiceComponent = af.createComponent();
        CisImplementation scaServiceImpl = cisimf.createCisImplementation();
        // This is the implementation's own service. The component service below wraps a second
        // Service that has the same name and contract, not this object.
        Service implService = af.createService();
        implService.setName("HelloWorldServiceComponenetSvc");
        implService.setInterfaceContract(scaInterface);
        scaServiceImpl.getServices().add(implService);
        scaServiceImpl.setLocation("/shared/ws/bar.data.service");
        scaServiceImpl.setMessageType(OMElement.class);

        scaServiceComponent.setImplementation(scaServiceImpl);
        scaServiceComponent.setName("HelloWorldServiceAComponent");

        // create the service for the SCA component
        Service javaService = af.createService();
        javaService.setName("HelloWorldServiceComponenetSvc");
        javaService.setInterfaceContract(scaInterface);

        // wire service on component
        ComponentService cs = af.createComponentService();
        cs.setName(javaService.getName());
        cs.setService(javaService);
        // The component starts with no services, so after this add, cs is the only entry and index
        // 0 further down refers to it.
        scaServiceComponent.getServices().add(cs);
        
        scaServiceImpl.setUnresolved(false);

        // Create a service for the composite
        CompositeService serverService = af.createCompositeService();
        serverService.setName("HelloWorldCreateServiceA");
        serverService.setInterfaceContract(scaInterface);

        // Add the web service binding to the composite service
        WebServiceBinding wstBinding = wsbf.createWebServiceBinding();
        serverService.getBindings().add(wstBinding);
        wstBinding.setService(wsBindingHelper.getService(WSDL_SERVICE));
        wstBinding.setPort(wsBindingHelper.getPort(WSDL_SERVICE, WSDL_PORT));
        wstBinding.setDefinition(wsBindingHelper.getDefinition());
        serverService.setPromotedComponent(scaServiceComponent);
        // Promotes the single component service, which joins the composite service to the
        // component that carries the CisImplementation.
        serverService.setPromotedService(scaServiceComponent.getServices().get( 0));

        // add services to composite
        defaultComposite.setName(new QName("JMSBindingTestComposite"));
        defaultComposite.setURI("JMSBindingTest.composite");
        defaultComposite.getComponents().add(scaServiceComponent);
        defaultComposite.getServices().add(serverService);

        // test output of the component def
        try {
            XMLInputFactory xmlFactory = registry.getExtensionPoint(XMLInputFactory.class);
            XMLOutputFactory xmlOutFactory  = registry.getExtensionPoint(XMLOutputFactory.class);
            StringWriter sw = new StringWriter();
            StAXArtifactProcessorExtensionPoint staxProcessors = registry.getExtensionPoint(StAXArtifactProcessorExtensionPoint.class);
            ExtensibleStAXArtifactProcessor staxProcessor = new ExtensibleStAXArtifactProcessor(staxProcessors, xmlFactory, xmlOutFactory, monitor);
            staxProcessor.write(defaultComposite, xmlOutFactory.createXMLStreamWriter(sw));
            System.out.println(sw.toString());
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Assembles a Java client component and a Java service component, both introspected from the
     * hello-world classes. The client's first reference is promoted to a composite reference and
     * the service's first service to a composite service, and both carry a web service binding to
     * the same WSDL service and port.
     */
    public void initWSBinding(String servicePath) throws IntrospectionException, InvalidInterfaceException, ContributionReadException, MalformedURLException, URISyntaxException {
                
                defaultComposite = af.createComposite();
        defaultComposite.setName(NAME);
        
        WSBindingHelper wsBindingHelper = new WSBindingHelper( registry, WSDL, WSDL_NS);
        WebServiceBindingFactory wsbf = new DefaultWebServiceBindingFactory();

        // create the abstract service interface from the Java service interface
        InterfaceContract scaInterface = jiff.createJavaInterfaceContract();
        // Unlike the cis builder, the contract here comes from the Java interface
        // HelloWorldService; the WSDL supplies only the binding's service, port and definition.
        scaInterface.setInterface(jiff.createJavaInterface(HelloWorldService.class));
      
        
        // Assemble the client side.
        // A SCA component that as an implementation a HelloworldClient class that creates and consumes services
        Component scaClientComponent = af.createComponent();
        // The factory introspects the class to fill in the implementation's references and
        // services; the get(0) just below throws if it found no reference.
        JavaImplementation scaClientImpl = jimf.createJavaImplementation(HelloWorldClientImpl.class);
        scaClientImpl.setJavaClass(HelloWorldClientImpl.class);
    
      scaClientComponent.setImplementation(scaClientImpl);
        scaClientComponent.setName("HelloWorldCreateClientComponent");
        
        // The component reference borrows the name and the definition of the class's first
        // introspected reference.
        ComponentReference cr=af.createComponentReference();
        Reference javaRef = scaClientImpl.getReferences().get(0);
        cr.setName(javaRef.getName());
        cr.setReference(javaRef);
        scaClientComponent.getReferences().add(cr);
        
        // and a reference to that component
        // Reference interface to be set to the SCA service interface contract
        CompositeReference clientRef = af.createCompositeReference();
        clientRef.setName("HelloWorldCreateReferenceA");
        // ONE_ONE: the composite reference must be wired to exactly one target.
        clientRef.setMultiplicity(Multiplicity.ONE_ONE);
        clientRef.setInterfaceContract(scaInterface);
        
        // Add the web service binding to the composite reference
        WebServiceBinding wsClientBinding = wsbf.createWebServiceBinding();
        clientRef.getBindings().add(wsClientBinding);
        wsClientBinding.setPort(wsBindingHelper.getPort(WSDL_SERVICE, WSDL_PORT));
        
        // Reads back the component reference added above, which is the same object as cr, and
        // promotes it. Calls leaving the client component are then exposed through the composite
        // reference and its web service binding.
        cr=scaClientComponent.getReferences().get(0);
        wsClientBinding.setService(wsBindingHelper.getService(WSDL_SERVICE));
        wsClientBinding.setDefinition(wsBindingHelper.getDefinition());
        clientRef.getPromotedReferences().add(cr);

                
        
        // Assemble the service side.
        // A java component that as an implementation an
        // HelloWorld service
        // Service interface set to the Java service
        // interface
        Component scaServiceComponent = af.createComponent();
        JavaImplementation scaServiceImpl = jimf.createJavaImplementation(HelloWorldServiceImpl.class);
        scaServiceImpl.setJavaClass(HelloWorldServiceImpl.class);
        scaServiceComponent.setImplementation(scaServiceImpl);
        scaServiceComponent.setName("HelloWorldServiceAComponent");
        
        // Uses the service found by introspecting HelloWorldServiceImpl instead of a hand-built
        // one as in the cis builder; this throws if introspection found no service.
        Service javaService = scaServiceImpl.getServices().get(0);
        // wire service on component
        ComponentService cs = af.createComponentService();
        cs.setName(javaService.getName());
        cs.setService(javaService);
        scaServiceComponent.getServices().add(cs);
        

        // Create a service for the composite
        CompositeService serverService = af.createCompositeService();
        serverService.setName("HelloWorldCreateServiceA");
        serverService.setInterfaceContract(scaInterface);

        WebServiceBinding wstBinding = wsbf.createWebServiceBinding();
        serverService.getBindings().add(wstBinding);
        wstBinding.setService(wsBindingHelper.getService(WSDL_SERVICE));
        wstBinding.setPort(wsBindingHelper.getPort(WSDL_SERVICE, WSDL_PORT));
        wstBinding.setDefinition(wsBindingHelper.getDefinition());
        serverService.setPromotedComponent(scaServiceComponent);
        // Promotes the only component service, which links the composite service to
        // HelloWorldServiceImpl.
        serverService.setPromotedService(scaServiceComponent.getServices().get( 0));


        defaultComposite.setName(new QName("JMSBindingTestComposite"));
        defaultComposite.setURI("JMSBindingTest.composite");
        // Both components go into one composite, together with the composite service and reference
        // that promote them.
        defaultComposite.getComponents().add(scaClientComponent);
        defaultComposite.getComponents().add(scaServiceComponent);
        defaultComposite.getServices().add(serverService);
        defaultComposite.getReferences().add(clientRef);

        // test output of the component def
        try {
            XMLInputFactory xmlFactory  = registry.getExtensionPoint(XMLInputFactory.class);
            XMLOutputFactory xmlOutFactory  = registry.getExtensionPoint(XMLOutputFactory.class);
            StringWriter sw = new StringWriter();
            StAXArtifactProcessorExtensionPoint staxProcessors = registry.getExtensionPoint(StAXArtifactProcessorExtensionPoint.class);
            ExtensibleStAXArtifactProcessor staxProcessor = new ExtensibleStAXArtifactProcessor(staxProcessors, xmlFactory, xmlOutFactory, monitor);
            staxProcessor.write(defaultComposite, xmlOutFactory.createXMLStreamWriter(sw));
            System.out.println(sw.toString());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a constraining type with one ONE_ONE reference and one service that share the same
     * interface contract; refName and svcName only name them.
     */
    private ConstrainingType createConstrainingType(InterfaceContract ic, String refName, String svcName) {
        ConstrainingType ctype = af.createConstrainingType();
        AbstractReference ref1 = af.createAbstractReference();
        ref1.setName(refName);
        ref1.setInterfaceContract(ic);
        ref1.setMultiplicity(Multiplicity.ONE_ONE);
        ctype.getReferences().add(ref1);
        AbstractService s = af.createAbstractService();
        s.setName(svcName);
        s.setInterfaceContract(ic);
        ctype.getServices().add(s);
        return ctype;
    }

    @Override
    public List<Export> getExports() {
        return null;
    }

    @Override
    public List<Import> getImports() {
        return null;
    }

    /**
     * Always returns two entries, provider first, then consumer. Both are assigned by the
     * constructor.
     */
    @Override
    public List<Composite> getDeployables() {
        List<Composite> l = new ArrayList<Composite>();
        l.add(defaultComposite);
        l.add(defaultConsumerComposite);
        return l;
    }

    @Override
    public List<Artifact> getArtifacts() {
        // Each call makes a new list with new CisArtifactImpl wrappers, each holding one
        // deployable's URI and model. Changes to the returned list therefore do not reach the
        // contribution, but the composites inside it are the live objects.
        ArrayList<Artifact> list = new ArrayList<Artifact>();
        for (Composite c : getDeployables()){
            CisArtifactImpl artifact = new CisArtifactImpl();
            artifact.setURI(c.getURI());
            artifact.setModel(c);
            list.add(artifact);
        }
        return list;
    }

    @Override
    public ModelResolver getModelResolver() {
        return modelResolver;
    }
    @Override
    public void setModelResolver(ModelResolver modelResolver) {
        this.modelResolver = modelResolver;
    }

    /**
     * Plain state behind the Contribution accessors; no other code here reads either field.
     */
    private ClassLoader classLoader;
    private String type;

    @Override
    public ClassLoader getClassLoader() {
        return classLoader;
    }
    @Override
    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }
    @Override
    public String getType() {
        return type;
    }
    @Override
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Both lists are created once and returned as the same live objects, so callers add extensions
     * directly into them.
     */
    private final List<Object> extensions = new ArrayList<Object>();
    private final List<org.apache.tuscany.sca.assembly.Extension> attributeExtensions = new ArrayList<org.apache.tuscany.sca.assembly.Extension>();

    @Override
    public List<Object> getExtensions() {
        return extensions;
    }
    @Override
    public List<org.apache.tuscany.sca.assembly.Extension> getAttributeExtensions() {
        return attributeExtensions;
    }
    
    /**
     * Undoes the constructor's registrations, consumer first and then provider, releasing each
     * registry before taking it out of the factory point. The null checks make it usable after a
     * constructor that failed partway.
     */
    public void release(){
        if( consumerRegistry!=null ){
            consumerRegistry.release();
            factories.removeFactory(consumerRegistry);
        }
        if( providerRegistry!=null ){
            providerRegistry.release();
            factories.removeFactory(providerRegistry);
        }
    }
}
