/*
 * Turns a WSDL namespace into an SCA composite that CIS binds in memory. buildComposite resolves
 * the WSDL definition through the model resolver, stores it on the given local binding, and hands
 * it to buildCompositeFromServices, which names the composite and calls buildComponentFromService.
 * For each WSDL service, that method reads the port named by LOCAL_PORT and introspects its port
 * type into an interface contract. It then builds a CisImplementation whose dispatch map links
 * each binding operation to a resource path and metadata type, and wraps it in a component service
 * with a local binding promoted by a composite service. Other private helpers map a repository
 * WsPort to a JMS or web service binding, test for a JMS profile, and read a service's port type
 * name.
 */
package com.telrator.server.soa.runtime.core;

import com.telrator.common.api.ConvertApi;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.repository.Connector;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.WsPort;
import com.telrator.server.repository.WsService;
import com.telrator.server.soa.model.jms.URLUtils;
import com.telrator.server.soa.runtime.binding.JMSBindingExtensionHelper;
import com.telrator.server.soa.runtime.binding.JMSProviderMessageProcessor;
import com.telrator.server.soa.runtime.binding.jms.impl.JMSBinding;
import com.telrator.server.soa.runtime.binding.local.CISLocalBinding;
import com.telrator.server.soa.runtime.binding.local.CISLocalBindingFactory;
import com.telrator.server.soa.runtime.implementation.cis.CisImplementation;
import com.telrator.server.soa.runtime.implementation.cis.CisImplementationFactory;
import com.telrator.server.soa.runtime.implementation.cis.ResourceLink;
import com.telrator.server.soa.runtime.implementation.cis.impl.CisImplementationFactoryImpl;
import com.telrator.server.soa.runtime.test.WSBindingHelper;
import com.telrator.server.soa.runtime.transport.jms.CisJMSResourceFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.tuscany.sca.assembly.AssemblyFactory;
import org.apache.tuscany.sca.assembly.Component;
import org.apache.tuscany.sca.assembly.ComponentService;
import org.apache.tuscany.sca.assembly.Composite;
import org.apache.tuscany.sca.assembly.CompositeService;
import org.apache.tuscany.sca.binding.ws.DefaultWebServiceBindingFactory;
import org.apache.tuscany.sca.binding.ws.WebServiceBinding;
import org.apache.tuscany.sca.binding.ws.WebServiceBindingFactory;
import org.apache.tuscany.sca.contribution.ModelFactoryExtensionPoint;
import org.apache.tuscany.sca.contribution.resolver.ModelResolver;
import org.apache.tuscany.sca.host.http.ServletMappingException;
import org.apache.tuscany.sca.interfacedef.InterfaceContract;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLDefinition;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLFactory;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLInterface;
import org.apache.tuscany.sca.interfacedef.wsdl.impl.WSDLInterfaceIntrospectorImpl;
import org.w3c.dom.Attr;

/**
 *
 * Given a working WSDLDefinition, it creates the resulting Composite which CIS
 * will bind localy.
 *
 */
public class CisServiceDynDeployer {

    /**
     * Namespace and local name that every extension element of a binding operation must have; any
     * other element makes buildComponentFromService throw.
     */
    private static final String NS_CIS = "http://www.telrator.com/wsdlext/reference/2008";
    private static final String ELEM_OPERATION = "operation";
    /**
     * Attribute names read from that element: resource is required and becomes the ResourceLink
     * path, while type is optional and is converted through ConvertApi into the metadata type.
     */
    private static final String ATTR_RESOURCE = "resource";
    private static final String ATTR_RESOURCE_TYPE = "type";

    /**
     * Name of the WSDL port each service must expose; it is also the name given to every created
     * local binding.
     */
    private static final String LOCAL_PORT = "local";

    /**
     * Supplied by the constructor and shared by every build: wsdlFactory creates definitions,
     * interfaces and contracts, factories supplies the local binding factory and the introspector,
     * and assemblyFactory builds the SCA model objects.
     */
    private WSDLFactory wsdlFactory;
    private ModelFactoryExtensionPoint factories;
    private AssemblyFactory assemblyFactory;

    /**
     * ctor.
     *
     * @param wsdlFactory
     * @param factories
     * @param assemblyFactory
     */
    public CisServiceDynDeployer(WSDLFactory wsdlFactory,
                                 ModelFactoryExtensionPoint factories,
                                 AssemblyFactory assemblyFactory) {
        this.wsdlFactory = wsdlFactory;
        this.factories = factories;
        this.assemblyFactory = assemblyFactory;
    }

    /**
     * Builds the composite based on the WS means.
     *
     * @param cisLocalBinding
     * @param modelResolver
     * @return Composite
     * @throws Exception
     */
    public Composite buildComposite(CISLocalBinding cisLocalBinding, ModelResolver modelResolver)
            throws Exception {

        // A fresh definition that carries only the binding's namespace and is marked unresolved
        // acts as the lookup key for the resolver.
        WSDLDefinition wsdlDefinition = this.wsdlFactory.createWSDLDefinition();
        wsdlDefinition.setUnresolved(true);
        wsdlDefinition.setNamespace(cisLocalBinding.getNamespace());

         // If the resolver's result is still unresolved, no composite is built and the method
         // returns null.
         WSDLDefinition resolved = modelResolver.resolveModel(WSDLDefinition.class, wsdlDefinition);

        // The resolved content is copied into the key object, so the binding receives the instance
        // created here, already marked resolved before it is set.
        if (!resolved.isUnresolved()) {
                wsdlDefinition.setDefinition(resolved.getDefinition());
                wsdlDefinition.setLocation(resolved.getLocation());
                wsdlDefinition.getXmlSchemas().addAll(resolved.getXmlSchemas());
                wsdlDefinition.setUnresolved(false);
                cisLocalBinding.setDefinition(wsdlDefinition);

            return buildCompositeFromServices(wsdlDefinition);
        }

        return null;
    }

    /**
     * Builds the composite
     *
     * @param wsdlDefinition
     * @return Composite
     * @throws Exception
     */
    private Composite buildCompositeFromServices(WSDLDefinition wsdlDefinition)
            throws Exception {

        //
        // Create the top composite
        //
        QName qname = wsdlDefinition.getDefinition().getQName();
        // A definition without a name falls back to the local part privateComposite in the
        // definition's namespace, giving the composite URI reference/privateComposite.
        if (qname == null) {
            qname = new QName(wsdlDefinition.getNamespace(), "privateComposite");
        }

        Composite composite = assemblyFactory.createComposite();
        composite.setName(qname);
        // Example: a definition whose QName has the local part Billing yields the composite URI
        // reference/Billing.
        composite.setURI("reference/" + qname.getLocalPart());

        buildComponentFromService(composite, wsdlDefinition);

        return composite;
    }

    private void buildComponentFromService(Composite composite,
                                           WSDLDefinition wsdlDefinition)
            throws Exception {

        AssemblyFactory af = assemblyFactory;
        WSDLFactory wsdlFactory = this.wsdlFactory;

        //
        // For each service in the WSDL we create a component.
        //
        Collection wsServices
                = wsdlDefinition.getDefinition().getAllServices().values();
        // The WSDL API returns untyped collections, hence the raw iterators and casts below.
        Iterator iter = wsServices.iterator();
        while (iter.hasNext()) {
            Service wsService = (Service) iter.next();
            // only the port named "local" of each service is used
            Port wsPort = wsService.getPort(LOCAL_PORT);
            // The binding of the local port supplies both the port type for the interface and the
            // operations whose extension elements fill the dispatch map.
            Binding wsBinding = wsPort.getBinding();
            PortType wsPortType = wsBinding.getPortType();

            // The introspected interface backs a single contract that is shared by the
            // implementation service, the component service and the promoted composite service.
            WSDLInterface wsdlInterface = wsdlFactory.createWSDLInterface();
            WSDLInterfaceIntrospectorImpl introspector =
                    new WSDLInterfaceIntrospectorImpl(factories);
            introspector.introspectPortType(wsdlInterface, wsPortType, wsdlDefinition, null);

            InterfaceContract scaInterface = wsdlFactory.createWSDLInterfaceContract();
            scaInterface.setInterface(wsdlInterface);

            // A new implementation is made per service; it exchanges OMElement messages and is
            // marked resolved because it is complete once the dispatch map is filled.
            CisImplementationFactory cisimf = new CisImplementationFactoryImpl();
            CisImplementation implementation = cisimf.createCisImplementation();
            implementation.setMessageType(OMElement.class);
            implementation.setUnresolved(false);

            List bindingOperations = wsBinding.getBindingOperations();
            Iterator iter1 = bindingOperations.iterator();
            // These are declared outside the loop, so after it operationName holds the name of the
            // last binding operation, which later selects the resource used as the binding URI.
            BindingOperation bindingOperation = null;
            UnknownExtensibilityElement extElem = null;
            String operationName = null;
            while (iter1.hasNext()) {

                bindingOperation = (BindingOperation) iter1.next();
                operationName = bindingOperation.getName();

                // only our own extension element is accepted,
                // otherwise we throw an exception
                List extElems = bindingOperation.getExtensibilityElements();
                Iterator iterExtElems = extElems.iterator();
                while (iterExtElems.hasNext()) {

                    // The cast expects each extension element to be unparsed; the namespace and
                    // name test that follows rejects anything but the CIS operation element.
                    extElem = (UnknownExtensibilityElement) iterExtElems.next();
                    org.w3c.dom.Element elem = extElem.getElement();
                    if (!elem.getNamespaceURI().equals(NS_CIS)
                            || !elem.getLocalName().equals(ELEM_OPERATION)) {
                        throw new Exception("");
                    }

                    // One ResourceLink is made per extension element, so an operation with several
                    // such elements calls addDispathMap once for each, all under the same
                    // operation name.
                    ResourceLink rl = new ResourceLink();
                    Attr attr = null;
                    //default type
                    short metadataType = 3;
                    // A missing resource attribute aborts the whole build with
                    // IllegalArgumentException.
                    if (!elem.hasAttribute(ATTR_RESOURCE)) {
                        throw new IllegalArgumentException();
                    }

                    attr = elem.getAttributeNode(ATTR_RESOURCE);

                    // When type is absent the default of 3 stays; example: an element with only
                    // resource="a/b" gives path a/b and type 3.
                    if (elem.hasAttribute(ATTR_RESOURCE_TYPE)) {
                        metadataType = ConvertApi.convertTypeStringToMetadataType(
                                    elem.getAttribute(ATTR_RESOURCE_TYPE));
                    }

                    // The link is keyed by operation name, so the dispatch map routes each WSDL
                    // operation to its resource path.
                    rl.setName(operationName);
                    rl.setPath(attr.getValue());
                    rl.setType(metadataType);
                    implementation.addDispathMap(operationName, rl);
                }
            }

            // The implementation service, the component service and the composite service all take
            // the WSDL service's local name, and the component adds a suffix; for example, service
            // Orders gives component Orders$component.
            org.apache.tuscany.sca.assembly.Service service = af.createService();
            service.setName(wsService.getQName().getLocalPart());
            service.setInterfaceContract(scaInterface);
            implementation.getServices().add(service);

            // Create a component to host the implementation
            Component component = af.createComponent();
            component.setName(wsService.getQName().getLocalPart() + "$component");
            component.setImplementation(implementation);
            // Create a component to host the service
            ComponentService componentService = af.createComponentService();

            componentService.setName(wsService.getQName().getLocalPart());
            componentService.setInterfaceContract(scaInterface);
            component.getServices().add(componentService);

            // Create a local (in-memory) binding
            CISLocalBindingFactory localBindingFactory =
                    factories.getFactory(CISLocalBindingFactory.class);
            // This one local binding object is added to both the component service and the
            // composite service.
            CISLocalBinding localBinding = localBindingFactory.createCISLocalBinding();
            // The URI comes from the resource of the last operation seen above, when it has one. If
            // the binding has no operations, operationName is still null here.
            ResourceLink lastResource = implementation.getResource(operationName);
            if (lastResource != null) {
                localBinding.setURI(lastResource.getPath());
            }

            localBinding.setName(LOCAL_PORT);

            // add the binding to the component service
            componentService.getBindings().add(localBinding);

            // Add the component to the top level composite
            composite.getComponents().add(component);

            // Promote the service using a composite service
            CompositeService serverService = af.createCompositeService();
            serverService.setName(wsService.getQName().getLocalPart());
            serverService.setInterfaceContract(scaInterface);
            serverService.getBindings().add(localBinding);
            serverService.setPromotedComponent(component);
            // Promotes the component's only service, the one added just above, by its position 0.
            serverService.setPromotedService(component.getServices().get(0));

            composite.getServices().add(serverService);
        }
    }

    /**
     * @param componentService
     * @param afterPort
     * @throws Exception
     */
    private void updateComponentService(ComponentService componentService, WsPort afterPort,
                                                WSBindingHelper wsBindingHelper) throws Exception {

        // Builds one binding for a repository port and appends it to the component service. JMS
        // ports get a JMSBinding configured from the repository connector, and all other ports get
        // a web service binding that points at the port's endpoint.
        org.apache.tuscany.sca.assembly.Binding binding = null;
        if (isJMSPort(afterPort)) {
            // A JMS port without a connector name adds no binding at all.
            if (afterPort.getConnector() == null) {
                return;
            }

            JMSBinding jmsBinding = new JMSBinding();

            // A read-only repository connection is opened for the connector lookup and closed
            // after the JMS binding is built.
            RepositoryConnection conn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();

            Connector connector = null;
            // The lookup tries the name as a single connector first, then as a connector group,
            // taking the group's first member; an empty group leaves connector null and the method
            // throws.
            connector = ResourceApi.getConnector(conn, afterPort.getConnector(), false);
            if (connector == null) {
                List<Connector> connectors = ResourceApi.getConnectorGroup(conn, afterPort.getConnector(), false);
                if (connectors.size() != 0) {
                    connector = connectors.get(0);
                }
            }
            if (connector != null) {
                // The JNDI factory, provider URL and queue connection factory come from the
                // connector, and the destination comes from the port's
                // bindingPropertyTargetAddress property.
                jmsBinding.setInitialContextFactoryName(connector.getJndiContextFactory());
                jmsBinding.setJndiURL(connector.getJndiProviderUrl());
                jmsBinding.setConnectionFactoryName(connector.getQueueConnectionFactory());

                String destinationName = (String) afterPort.getBindingProperty().get("bindingPropertyTargetAddress");
                jmsBinding.setDestinationName(destinationName);

                // The connector and the port are also attached to the binding through
                // JMSBindingExtensionHelper.
                JMSBindingExtensionHelper.addConnector(jmsBinding, connector);
                JMSBindingExtensionHelper.addWsPort(jmsBinding, afterPort);

                // Both the request and response directions use JMSProviderMessageProcessor, and
                // JMS resources come from CisJMSResourceFactory.
                jmsBinding.setRequestMessageProcessorName(JMSProviderMessageProcessor.class.getName());
                jmsBinding.setResponseMessageProcessorName(JMSProviderMessageProcessor.class.getName());
                jmsBinding.setJmsResourceFactoryName(CisJMSResourceFactory.class.getName());

                jmsBinding.setXMLFormat(true);

                // The operation selector property differs only in case between the two JMS
                // profiles that isJMSPort recognizes: SoapAction for this profile, SOAPAction for
                // the other.
                if ("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS".equals(afterPort.getBindingProfileType())) {
                    jmsBinding.setOperationSelectorPropertyName("SoapAction");
                }
                else {
                    jmsBinding.setOperationSelectorPropertyName("SOAPAction");
                }

                // The URI is derived from the fully configured binding, so it is set after all the
                // other properties.
                jmsBinding.setURI(URLUtils.getJMSURI(jmsBinding));
                binding = jmsBinding;
            }
            else {
                throw new Exception("The resource JMS connector '" + afterPort.getConnector() + "' can't be found.");
            }
            conn.close(false);
        }
        else {
            // Non-JMS ports use the WSDL definition held by the helper.
            WebServiceBindingFactory wsFactory = new DefaultWebServiceBindingFactory();
            WebServiceBinding wsBinding = wsFactory.createWebServiceBinding();
            wsBinding.setDefinition(wsBindingHelper.getDefinition());

            try {
                // The endpoint is rebuilt from protocol, host, port and path only, so a query such
                // as ?x=1 after the path is dropped from both location and URI.
                URL url = new URL(afterPort.getEndpointURL());
                String endpointPath = url.getPath();
                url = new URL(url.getProtocol(), url.getHost(), url.getPort(), endpointPath);

                wsBinding.setLocation(url.toExternalForm());
                wsBinding.setURI(url.toExternalForm());

                binding = wsBinding;
            } catch (MalformedURLException e) {
                // A malformed endpoint URL is reported as ServletMappingException.
                throw new ServletMappingException(e);
            }

        }
        // For both kinds of binding, the binding name is the port's path in string form.
        binding.setName(afterPort.getPath().toString());
        componentService.getBindings().add(binding);
    }

    private void updatePathMap(WsPort afterPort)
    {
    }

    /**
     * Check if the service is JMS or not
     *
     * @param afterPort, port after changes
     * @return
     */
    private boolean isJMSPort(WsPort afterPort)
    {
        // A port counts as JMS only when its binding profile type equals one of the two JMS
        // profile namespaces; a null port counts as non-JMS.
        return afterPort != null && ("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS".equals(afterPort.getBindingProfileType()) ||
                "http://schemas.xmlsoap.org/soap/jms".equals(afterPort.getBindingProfileType()));

    }

    /**
     * Returns the local name of the port type behind the service's first repository port, looked
     * up in the helper's WSDL by service and port name, or null when the service has no ports.
     */
    private String getPortType(WsService service, WSBindingHelper helper) {
        // only the first port found is considered

        // Get the port information
        List ports = service.getPorts();
        if (ports != null && ports.size() > 0) {
            WsPort port = (WsPort) ports.get(0);
            Port soapHttpPort = helper.getPort(service.getName(),
                    port.getName());
            return soapHttpPort.getBinding().getPortType().getQName().getLocalPart();
        }
        return null;
    }
}
