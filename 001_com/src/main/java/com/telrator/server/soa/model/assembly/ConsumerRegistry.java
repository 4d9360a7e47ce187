/*
 * Keeps a default SCA composite in step with the JMS data-source ports held in the repository. For
 * each such port it adds a component and a composite reference that promotes the component's
 * reference over a JMS binding, and it removes both when the port goes away. The constructor scans
 * existing ports through a read-only connection and then registers as a change listener, so later
 * repository events arrive through changeEvent and are routed into handlePort. Created pairs are
 * kept in the references map keyed by port path, and that map is the only record used to find them
 * again for removal. updateJMSBinding fills the binding either from vendor WSDL extension elements
 * or from the port's own binding properties, and release stops further events.
 */
package com.telrator.server.soa.model.assembly;

import com.telrator.common.api.AttributeList;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.repository.Connector;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryChangeListener;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.WsDataSourcePort;
import com.telrator.server.repository.WsDefinitions;
import com.telrator.server.repository.WsPort;
import com.telrator.server.repository.WsService;
import com.telrator.server.soa.model.jms.URLUtils;
import com.telrator.server.soa.runtime.binding.IJMSBinding;
import com.telrator.server.soa.runtime.binding.JMSBindingExtensionHelper;
import com.telrator.server.soa.runtime.binding.JMSConsumerMessageProcessor;
import com.telrator.server.soa.runtime.binding.JMSConsumerProperties;
import com.telrator.server.soa.runtime.binding.jms.impl.JMSBinding;
import com.telrator.server.soa.runtime.implementation.cis.CisImplementation;
import com.telrator.server.soa.runtime.implementation.cis.CisImplementationFactory;
import com.telrator.server.soa.runtime.implementation.cis.dispatch.IPathMap;
import com.telrator.server.soa.runtime.implementation.cis.dispatch.Pair;
import com.telrator.server.soa.runtime.implementation.cis.impl.CisImplementationFactoryImpl;
import com.telrator.server.soa.runtime.test.WSBindingHelper;
import com.telrator.server.soa.runtime.transport.jms.CisJMSResourceFactory;
import com.telrator.xml.dom.DomUtils;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Port;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.transport.jms.JMSUtils;
import org.apache.tuscany.sca.assembly.AssemblyFactory;
import org.apache.tuscany.sca.assembly.Component;
import org.apache.tuscany.sca.assembly.ComponentReference;
import org.apache.tuscany.sca.assembly.Composite;
import org.apache.tuscany.sca.assembly.CompositeReference;
import org.apache.tuscany.sca.assembly.Reference;
import org.apache.tuscany.sca.binding.ws.DefaultWebServiceBindingFactory;
import org.apache.tuscany.sca.binding.ws.WebServiceBinding;
import org.apache.tuscany.sca.binding.ws.WebServiceBindingFactory;
import org.apache.tuscany.sca.contribution.ModelFactoryExtensionPoint;
import org.apache.tuscany.sca.core.ExtensionPointRegistry;
import org.apache.tuscany.sca.interfacedef.InterfaceContract;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLFactory;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLInterface;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts both as a builder of consumer components and as a repository listener, so one instance owns
 * the references map and mutates defaultComposite from the constructor, from changeEvent and from
 * release.
 */
public class ConsumerRegistry extends ServiceRegistry implements RepositoryChangeListener{

	/**
	 * Fixed JMS location that getHardcodedPort writes into a port's SOAP address; TRANSPORT_URI is
	 * the matching SOAP binding transport written there too.
	 */
	private static String LOCATION_URI = "jms:/queue.sample?transport.jms.ConnectionFactoryJNDIName=QueueConnectionFactory&java.naming.factory.initial=com.tibco.tibjms.naming.TibjmsInitialContextFactory&java.naming.provider.url=tcp://localhost:7222";
	private static String TRANSPORT_URI = "http://schemas.xmlsoap.org/soap/jms";
	private ExtensionPointRegistry registry;
	private IPathMap pathMap;
	/**
	 * Port path to the component and composite reference this class added to defaultComposite; an
	 * entry is stored only when createConsumerComposite returns a non-null pair, so a component
	 * that already existed under the same name is never recorded and never removed here.
	 */
	private Map<Path, Pair<Component,Reference>> references = new HashMap<Path,Pair<Component,Reference>>();
	private Composite defaultComposite;

	private static final Logger      logger    = Logger.getLogger (ConsumerRegistry.class);


	public ConsumerRegistry(ExtensionPointRegistry registry , Composite defaultComposite) throws Exception{
		this.registry = registry;
		this.defaultComposite = defaultComposite;
		this.pathMap = registry.getExtensionPoint(IPathMap.class);
		Repository repo =
		    RepositoryManager.Provider.getInstance().getRepository();
        RepositoryConnection conn = null;
        try {
            conn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
            // Every WsPort of the given type and subtype is read; only data-source ports go on,
            // each with no before-state and event code 1, which reaches handlePort's default
            // branch and creates a consumer when none is recorded.
            List resources = conn.getResourcesByType(WsPort.TYPE, WsPort.SUBTYPE);
            for (Object r: resources){
            	if (isDataSourcePort((Resource) r , null)){
                    handlePort(null, (WsDataSourcePort) r , (short) 1 , null);
            	}
            }
            // Registration comes after the initial scan, so ports present at start-up are built
            // once by the loop and later changes come only through changeEvent.
            repo.registerChangeListener(this, WsPort.TYPE, WsPort.SUBTYPE, 7 ,"SOA-ConsumerRegistry" );
        }finally {
            //close the connection
            if(conn != null && !conn.isClosed()) {
                // Closing in finally releases the read-only connection even when the scan or the
                // registration throws, in which case the constructor fails and no listener may be
                // left registered.
                conn.close(false);
            }
        }

    }

	private boolean isDataSourcePort(Resource r , Resource after) {
		// True when either side is a data-source port, so an event where the port only exists
		// before (removal) or only after (creation) still qualifies.
		return (r != null && r instanceof WsDataSourcePort)||(after != null && after instanceof WsDataSourcePort);

	}


	@Override
	public void changeEvent (short[] events, int[] ids,
            RepositoryConnection before, RepositoryConnection after,
            AttributeList configAttributes)
	    {
		// events and ids are parallel arrays: events[i] describes the resource ids[i], which is
		// looked up in both the before and the after snapshot.
		for (int i = 0; i < ids.length; i++){
			  Resource beforePort = before.getResource(ids[i]);
		      Resource afterPort = after.getResource(ids[i]);
		      if (isDataSourcePort(beforePort, afterPort) ){
		    	  try {
		    		// handlePort declares checked exceptions while this listener method declares
		    		// none, so they are wrapped; the throw stops processing of the remaining ids
		    		// in the same batch.
		    		handlePort((WsDataSourcePort) beforePort , (WsDataSourcePort) afterPort , events[i] , configAttributes);
		    	} catch (Exception e) {
		    		throw new RuntimeException(e);
		    	}
		      }

		}
	}

	private boolean isJMSPort(WsPort afterPort) {
		// A port counts as JMS when its binding profile type is one of two JMS binding namespaces;
		// a null port is not JMS.
		return afterPort != null &&
				("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS".equals(afterPort.getBindingProfileType())||
						"http://schemas.xmlsoap.org/soap/jms".equals(afterPort.getBindingProfileType()));
	}


	private void handlePort(WsDataSourcePort beforePort,
			WsDataSourcePort afterPort, short event, AttributeList configAttributes) throws Exception {

		 // Either side being JMS is enough, so a port that stops being JMS still reaches case 2
		 // and has its old consumer removed.
		 if (isJMSPort(beforePort) || isJMSPort(afterPort)){

			 Pair<Component,Reference> pair = null;

			 switch (event){
			 case 2:
				 // Case 2 removes whatever was recorded under the old path, then builds a consumer
				 // for the new state only if it is still JMS, so a changed path moves the entry to
				 // the new key.
				 pair = references.remove(beforePort.getPath());
				 if (pair != null){
					 removeConsumerComposite(pair);
					 if (logger.isDebug()) logger.debug("Consumer " + beforePort.getPath() + " removed");
				 }
				 try{
					 // Creation failures are swallowed: the stack trace is logged at debug level,
					 // only the message at info level, and nothing is stored, so a later event of
					 // another code reaches the default branch and tries again.
					 Pair<Component,Reference> compRefPair = isJMSPort(afterPort) ? createConsumerComposite(afterPort) : null;
					 if (compRefPair != null){
						 references.put(afterPort.getPath(),compRefPair);
					 }
				 }catch(Exception e){
					 if (logger.isDebug()){
						 logger.log(e.getMessage(),e);
					 }else{
						 if (logger.isInfo()){
							 logger.log(e.getMessage());
						 }
					 }
					 //ok, we tried !
				 }
				 if (logger.isDebug()) logger.debug("Consumer " + afterPort.getPath() + " added");
				 break;

			 case 4:
				 // Case 4 only tears down the consumer recorded under the old path; the
				 // after-state is not consulted.
				 pair = references.remove(beforePort.getPath());

				 if (pair != null){
					 removeConsumerComposite(pair);
					 if (logger.isDebug()) logger.debug("Consumer " + beforePort.getPath() + " removed");
				 }
				 break;

			 default:
				 // Any other code, including the 1 passed by the constructor, creates a consumer
				 // only when none is recorded for the path, so repeated events for the same port
				 // add nothing twice.
				 pair = references.get(afterPort.getPath());

				 if (pair == null){
					 try{
						 Pair<Component,Reference> compRefPair = createConsumerComposite(afterPort);
						 if (compRefPair != null){
							 references.put(afterPort.getPath(),compRefPair);
						 }
					 }catch(Exception e){
						 if (logger.isDebug()){
							 logger.log(e.getMessage(),e);
						 }else{
							 if (logger.isInfo()){
								 logger.log(e.getMessage());
							 }
						 }
						 //ok, we tried !
					 }
					 if (logger.isDebug()) logger.debug("Consumer " + afterPort.getPath() + " added");
				 }else{
					 if (logger.isDebug()) logger.debug("Consumer " + afterPort.getPath() + " already exists !");
				 }
				 break;
			 }
	     }
	}

	/**
	 * Returns null without changing anything when a component named after the port path already
	 * exists; otherwise defaultComposite is modified only at the very end, after every lookup and
	 * check has passed, so a thrown exception leaves the composite as it was.
	 */
	private Pair<Component,Reference> createConsumerComposite(WsDataSourcePort port) throws Exception{

		//If the component already exist ,don't create it !!
		for (Component comp: defaultComposite.getComponents()){
			// Components built here are named with the port path string, so this check catches a
			// consumer already present for the port, whether it was added by this class or by
			// other code.
			if (comp.getName() != null && comp.getName().equals(port.getPath().toString())){
				return null;
			}
		}

		ModelFactoryExtensionPoint factories = registry
				.getExtensionPoint(ModelFactoryExtensionPoint.class);

		AssemblyFactory af = factories.getFactory(AssemblyFactory.class);

		WSDLFactory wsdlFactory = factories.getFactory(WSDLFactory.class);

		// The port must sit under a WsService whose parent is a WsDefinitions; any other parent
		// fails with a ClassCastException, which handlePort catches and logs.
		WsDefinitions wsdl = (WsDefinitions) ((WsService)port.getParent()).getParent();

		DefinitionSet defset = (DefinitionSet)wsdl.getChild("Definitions", (short) 10 );

		if (defset == null){
			// A missing definition set aborts creation; handlePort logs the exception and records
			// nothing.
			throw new FileNotFoundException("Definition set not found for " + wsdl.getPath());
		}

		CisImplementationFactory cisimf = new CisImplementationFactoryImpl();

		// The helper is built from the definition set's URL and target namespace, and every later
		// WSDL port and interface lookup goes through it.
		WSBindingHelper wsBindingHelper = new WSBindingHelper(registry, defset.getPath().toUrlString(), defset.getTargetNamespace());


		String serviceName = port.getParent().getName();
		Port soapHttpPort = wsBindingHelper.getPort(serviceName, port.getName());

		// The port type's local name from the WSDL binding selects the WSDL interface used for the
		// whole interface contract.
		String portType= soapHttpPort.getBinding().getPortType().getQName().getLocalPart();

		InterfaceContract scaInterface = wsdlFactory.createWSDLInterfaceContract();
		WSDLInterface wsdlInterface = wsBindingHelper.getWSDLInterface(portType);
		//ensure Interface is not remotable
		wsdlInterface.setRemotable(false);
		scaInterface.setInterface(wsdlInterface);



		// Create an implementation "Reference" carrying the interface contract
		Reference implRef = af.createReference();
		// The same name is given to implRef, ref and cr; for a service named "Orders" it is
		// "Orders$componentRef".
		implRef.setName(serviceName + "$componentRef");
		implRef.setInterfaceContract(scaInterface);

		//Create a Sca implementation that has our reference Set !
		CisImplementation scaClientImpl = cisimf.createCisImplementation();
		scaClientImpl.getReferences().add(implRef);
		scaClientImpl.setLocation(port.getParent().getPath().toUrlString());
		scaClientImpl.setMessageType(OMElement.class);

        scaClientImpl.setUnresolved(false);
		// Create a new SCA component with our existing implementation
		Reference ref = af.createReference();
		ref.setName(serviceName + "$componentRef");
		ref.setInterfaceContract(scaInterface);
        ComponentReference cr = af.createComponentReference();
		cr.setName(ref.getName());
		cr.setReference(ref);
		cr.setInterfaceContract(scaInterface);

		Component component = af.createComponent();
		component.setImplementation(scaClientImpl);
		// This name is what the duplicate check at the top of the method compares against.
		component.setName(port.getPath().toString());
        component.getReferences().add(cr);

        // The connection is opened before the try, so nothing needs closing when opening it
        // throws; once opened, it is closed in the finally whether or not the binding setup
        // succeeds.
        RepositoryConnection conn =
            RepositoryManager.Provider.getInstance().getReadOnlyConnection();
        JMSBinding jmsBinding = new JMSBinding();
        jmsBinding.setName(port.getPath().toString());
        try {

		Port jport = wsBindingHelper.getPort(serviceName, port.getName());

        // Fills the binding's connection factory, destination, JNDI settings and URI from the WSDL
        // port before the connector is attached.
        updateJMSBinding(jmsBinding, port, jport);

        if (port.getConnector() != null){
            Connector connector = null;

            // For a connector group only the first connector is used; an empty group leaves
            // connector null and leads to the exception below.
            if (port.isConnectorGroup()){
                List<Connector> conns = ResourceApi.getConnectorGroup(conn, port.getConnector(), false);
                if (conns.size() != 0){
                    connector = conns.get(0);
                }
            }else{
                connector = ResourceApi.getConnector(conn, port.getConnector(), false);
            }

            if (connector == null){
                throw new Exception("The resource JMS connector '" + port.getConnector() + "' not found for binding " + jmsBinding.getName());
            }

            JMSBindingExtensionHelper.addConnector(jmsBinding, connector);

            JMSConsumerProperties dataSourceProps = new JMSConsumerProperties(port);
            JMSBindingExtensionHelper.addConsumerProperties(jmsBinding, dataSourceProps);

            JMSBindingExtensionHelper.addWsPort(jmsBinding, port);

            // Both the request and the response message processor are set to the consumer
            // processor class.
            jmsBinding.setRequestMessageProcessorName(JMSConsumerMessageProcessor.class.getName());
            jmsBinding.setResponseMessageProcessorName(JMSConsumerMessageProcessor.class.getName());

            // One binding instance is shared by the component reference, the implementation
            // reference, the plain reference and, below, the composite reference.
            cr.getBindings().add(jmsBinding);
            implRef.getBindings().add(jmsBinding);
            ref.getBindings().add(jmsBinding);
        } else {
            // A port with no connector setting cannot be consumed; because the composite has not
            // been touched yet, the failure leaves nothing half-added.
            throw new Exception("The resource JMS connector for the data source binding '" + jmsBinding.getName() + "' isn't set. It is null.");
        }
        } finally {
            if (conn != null && !conn.isClosed()) {
                conn.close(false);
            }
        }

		CompositeReference clientReference = af.createCompositeReference();
		clientReference.setName(serviceName);
		clientReference.setInterfaceContract(scaInterface);
		clientReference.getBindings().add(jmsBinding);
		// The composite reference promotes the component's only reference, the one added just
		// above, under the service name.
		clientReference.getPromotedReferences().add(component.getReferences().get(0));

		defaultComposite.getComponents().add(component);
		defaultComposite.getReferences().add(clientReference);

		// handlePort stores this pair under the port path, and removeConsumerComposite later
		// removes exactly these two objects.
		return new Pair<Component,Reference>(component, clientReference);
	}

    /**
     * Two strategies: a port with the vendor JMS profile type is read from the WSDL port's
     * extension XML, and all others are read by scanning SOAP address and WSDL JMS address
     * elements and copying the port's binding properties.
     */
    private void updateJMSBinding(JMSBinding jmsBinding, WsDataSourcePort port, Port wsdlPort) {

        if ("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS".equals(port.getBindingProfileType())){

            for (Object o: wsdlPort.getExtensibilityElements()){
                if (o instanceof UnknownExtensibilityElement){
                    UnknownExtensibilityElement ex = (UnknownExtensibilityElement)o;
                    Element e = ex.getElement();
                    // Children of a JNDI extension element are matched by the JNDI property local
                    // name; their name attribute picks provider URL or initial context factory,
                    // and the element text is trimmed before use. Other names are ignored.
                    if (e.getNamespaceURI().equals("http://www.tibco.com/namespaces/ws/2004/soap/apis/jndi")){
                        NodeList jndiProps = e.getChildNodes();
                        if (jndiProps != null){
                            for (int i = 0; i < jndiProps.getLength(); i++) {
                                Node jndiProp = jndiProps.item(i);
                               if (jndiProp instanceof Element && IJMSBinding.QN_TIBCO_JNDI_PROPERTY.getLocalName().equals(((Element) jndiProp).getLocalName())){
                                   Node attr = jndiProp.getAttributes().getNamedItem("name");
                                   if (attr != null && "java.naming.provider.url".equals(attr.getNodeValue())){
                                       jmsBinding.setJndiURL(DomUtils.getChildText(jndiProp).trim());
                                   } else if (attr != null && "java.naming.factory.initial".equals(attr.getNodeValue())){
                                       jmsBinding.setInitialContextFactoryName(DomUtils.getChildText(jndiProp).trim());
                                   }
                               }
                            }
                        }
                    } else if (e.getNamespaceURI().equals("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS")){
                        if (IJMSBinding.QN_TIBCO_JMS_CONNECTION_FACTORY.getLocalName().equals(e.getLocalName())){
                            // The connection factory name is the element text as is, without
                            // trimming.
                            jmsBinding.setConnectionFactoryName(DomUtils.getChildText(e));
                        } else if (IJMSBinding.QN_TIBCO_JMS_TARGET_ADDRESS.getLocalName().equals(e.getLocalName())){
                            String type = e.getAttribute("destination");
                            // getAttribute returns an empty string when the attribute is absent
                            if (type == null || type.isEmpty()){
                                type = "queue";
                            }
                            // A target address written with destination="topic" gives type
                            // "topic", and one without the attribute gives "queue"; the element
                            // text becomes the destination name.
                            jmsBinding.setDestinationType(type);
                            jmsBinding.setDestinationName(DomUtils.getChildText(e));
                        }
                   }
                }
            }

            // After all extension elements are read, fixed defaults are applied: no correlation,
            // XML format and responses created always.
            jmsBinding.setResponseDestinationCreate("always");
            jmsBinding.setOperationSelectorPropertyName("SoapAction");
            jmsBinding.setCorrelationScheme("none");
            jmsBinding.setXMLFormat(true);
            jmsBinding.setJmsResourceFactoryName(CisJMSResourceFactory.class.getName());

            // The URI is derived from the fields set above, so it has to stay after the loop.
            jmsBinding.setURI(URLUtils.getJMSURI(jmsBinding));
            return;
        }

        for (Object o: wsdlPort.getExtensibilityElements()){
            ExtensibilityElement ex = (ExtensibilityElement)o;
            if (ex instanceof SOAPAddress){

                // A SOAP address whose port transport is not the SOAP/JMS transport URI (with or
                // without a trailing slash) is handled here and the loop continues, so later
                // elements can still overwrite the binding.
                if (!"http://schemas.xmlsoap.org/soap/jms/".equals(port.getSoapBindingTransport())
                        && !"http://schemas.xmlsoap.org/soap/jms".equals(port.getSoapBindingTransport())) {
                    // Only for the vendor JMS transport are the fields filled here, with
                    // message-id-to-correlation-id correlation and the URI taken from the SOAP
                    // address.
                    if ("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS".equals(port.getSoapBindingTransport())){
                        jmsBinding.setConnectionFactoryName(
                                (String)port.getBindingproperty("bindingPropertyJndiConnectionFactoryName"));
                        jmsBinding.setDestinationType((String)port.getBindingproperty("bindingPropertyDestinationType"));
                        jmsBinding.setDestinationName((String)port.getBindingProperty().get("bindingPropertyTargetAddress"));
                        jmsBinding.setInitialContextFactoryName(
                                (String)port.getBindingproperty("bindingPropertyInitialContextFactory"));
                        jmsBinding.setJndiURL((String)port.getBindingproperty("bindingPropertyJndiProviderUrl"));
                        jmsBinding.setOperationSelectorPropertyName("SOAPAction");
                        jmsBinding.setURI(((SOAPAddress)o).getLocationURI());
                        jmsBinding.setCorrelationScheme("requestmsgidtocorrelid");
                        jmsBinding.setXMLFormat(true);
                        jmsBinding.setResponseDestinationCreate("always");
                        jmsBinding.setJmsResourceFactoryName(CisJMSResourceFactory.class.getName());
                    }
                    continue;
                }

                JMSUtils.getProperties(((SOAPAddress)ex).getLocationURI());

                // For the SOAP/JMS transport the settings come from the port's binding properties
                // and the URI from the SOAP address; the method then returns, so the first such
                // address wins.
                jmsBinding.setConnectionFactoryName(
                        (String)port.getBindingproperty("bindingPropertyJndiConnectionFactoryName"));
                jmsBinding.setDestinationType((String)port.getBindingproperty("bindingPropertyDestinationType"));
                jmsBinding.setDestinationName((String)port.getBindingProperty().get("bindingPropertyTargetAddress"));
                jmsBinding.setInitialContextFactoryName(
                        (String)port.getBindingproperty("bindingPropertyInitialContextFactory"));
                jmsBinding.setJndiURL((String)port.getBindingproperty("bindingPropertyJndiProviderUrl"));
                jmsBinding.setOperationSelectorPropertyName("SOAPAction");
                jmsBinding.setURI(((SOAPAddress)o).getLocationURI());
                jmsBinding.setCorrelationScheme("none");
                jmsBinding.setXMLFormat(true);
                jmsBinding.setResponseDestinationCreate("always");
                jmsBinding.setJmsResourceFactoryName(CisJMSResourceFactory.class.getName());

                return;
            } else if (ex instanceof UnknownExtensibilityElement  &&
                    ("http://schemas.xmlsoap.org/wsdl/jms/".equals(((UnknownExtensibilityElement)ex).getElementType().getNamespaceURI())
                        && "address".equals(((UnknownExtensibilityElement)ex).getElementType().getLocalPart())
                       )){

                // A WSDL JMS address element takes the same port binding properties, but the URI
                // is computed from them afterwards; there is no return, so later matching elements
                // overwrite earlier ones.
                jmsBinding.setConnectionFactoryName(
                        (String)port.getBindingproperty("bindingPropertyJndiConnectionFactoryName"));
                jmsBinding.setDestinationType((String)port.getBindingproperty("bindingPropertyDestinationType"));
                jmsBinding.setDestinationName((String)port.getBindingproperty("bindingPropertyTargetAddress"));
                jmsBinding.setInitialContextFactoryName(
                        (String)port.getBindingproperty("bindingPropertyInitialContextFactory"));
                jmsBinding.setJndiURL((String)port.getBindingproperty("bindingPropertyJndiProviderUrl"));
                jmsBinding.setOperationSelectorPropertyName("SOAPAction");
                jmsBinding.setURI(URLUtils.getJMSURI(jmsBinding));
                jmsBinding.setCorrelationScheme("none");
                jmsBinding.setXMLFormat(true);
                jmsBinding.setResponseDestinationCreate("always");
                jmsBinding.setJmsResourceFactoryName(CisJMSResourceFactory.class.getName());
            }
        }
    }

    /**
     * Builds a consumer bound through a web-service binding instead of JMS; the component is named
     * definitions name plus "." plus port name, for example "Defs.P1", and no duplicate check is
     * made.
     */
    @SuppressWarnings("unused")
	private Pair<Component, Reference> createWsConsumerComposite(WsPort port) throws Exception {
		ModelFactoryExtensionPoint factories = registry
		.getExtensionPoint(ModelFactoryExtensionPoint.class);

		AssemblyFactory af = factories.getFactory(AssemblyFactory.class);

		WSDLFactory wsdlFactory = factories.getFactory(WSDLFactory.class);

		WsDefinitions wsdl = (WsDefinitions) ((WsService)port.getParent()).getParent();

		DefinitionSet defset = (DefinitionSet)wsdl.getChild("Definitions", (short) 10 );

		if (defset == null){
			throw new FileNotFoundException("Definition set not found for " + wsdl.getPath());
		}

		CisImplementationFactory cisimf = new CisImplementationFactoryImpl();

		WSBindingHelper wsBindingHelper = new WSBindingHelper(registry, defset.getPath().toUrlString(), defset.getTargetNamespace());

		WebServiceBindingFactory wsbf = new DefaultWebServiceBindingFactory();

		String serviceName = port.getParent().getName();

		Port soapHttpPort = wsBindingHelper.getPort(serviceName, port.getName());

		String portType= soapHttpPort.getBinding().getPortType().getQName().getLocalPart();

		InterfaceContract scaInterface = wsdlFactory.createWSDLInterfaceContract();
		// Unlike the JMS path, the interface here keeps its remotable setting.
		scaInterface.setInterface(wsBindingHelper.getWSDLInterface(portType));

		// Create an implementation "Reference" carrying the interface contract
		Reference implRef = af.createReference();
		implRef.setName(serviceName + "$componentRef");
		implRef.setInterfaceContract(scaInterface);

		//Create a Sca implementation that has our reference Set !
		CisImplementation scaClientImpl = cisimf.createCisImplementation();
		scaClientImpl.getReferences().add(implRef);
		scaClientImpl.setLocation(port.getParent().getPath().toUrlString());
		scaClientImpl.setMessageType(OMElement.class);

        scaClientImpl.setUnresolved(false);
		// Create a new SCA component with our existing implementation
		Reference ref = af.createReference();
		ref.setName(serviceName + "$componentRef");
		ref.setInterfaceContract(scaInterface);
        ComponentReference cr = af.createComponentReference();
		cr.setName(ref.getName());
		cr.setReference(ref);
		cr.setInterfaceContract(scaInterface);

		Component component = af.createComponent();
		component.setImplementation(scaClientImpl);
		component.setName(port.getParent().getParent().getName() + "." + port.getName());
        component.getReferences().add(cr);

		WebServiceBinding wsBinding = wsbf.createWebServiceBinding();
		wsBinding.setService( wsBindingHelper.getService(serviceName) );

		Port jport = wsBindingHelper.getPort(serviceName, port.getName());
		wsBinding.setPort(fixupAddress(jport));
		// getHardcodedPort changes the SOAP address and binding transport of soapHttpPort in place
		// before the port is handed to the binding.
		wsBinding.setPort(getHardcodedPort(soapHttpPort));
		wsBinding.setDefinition(wsBindingHelper.getDefinition());

		CompositeReference clientReference = af.createCompositeReference();
		clientReference.setName(serviceName);
		clientReference.setInterfaceContract(scaInterface);
		clientReference.getBindings().add(wsBinding);
		// The WS-bound composite reference promotes the component's single reference, wired in the
		// same way as the JMS consumer.
		clientReference.getPromotedReferences().add(component.getReferences().get(0));

		defaultComposite.getComponents().add(component);
		defaultComposite.getReferences().add(clientReference);
		return new Pair<Component,Reference>(component, clientReference);
	}

	/**
	 * Removes the two objects that createConsumerComposite added; lists that do not contain them
	 * are left as they were.
	 */
	private void removeConsumerComposite(Pair<Component, Reference> pair) throws Exception{
		defaultComposite.getComponents().remove(pair.getFirst());
		defaultComposite.getReferences().remove(pair.getSecond());
	}

	/**
	 * Overwrites the first SOAP address location and the first SOAP binding transport URI with the
	 * class constants, mutating the given port and its binding, and returns that same port.
	 */
	Port getHardcodedPort(Port soapHttpPort) {
		for (Object ex :soapHttpPort.getExtensibilityElements() ){
			if (ex instanceof SOAPAddress){
				((SOAPAddress) ex).setLocationURI(LOCATION_URI);
				break;
			}
		}
		for (Object ex : soapHttpPort.getBinding().getExtensibilityElements()){
			if (ex instanceof SOAPBinding){
				((SOAPBinding)ex).setTransportURI(TRANSPORT_URI);
				break;
			}
		}
		// At debug level the values are read back from the port, showing what was actually stored.
		if (logger.isDebug()){
			logger.debug("Using Hardcoded Port");
			for (Object ex :soapHttpPort.getExtensibilityElements() ){
				if (ex instanceof SOAPAddress){
					logger.debug("location=" + ((SOAPAddress) ex).getLocationURI());
					break;
				}
			}
			for (Object ex : soapHttpPort.getBinding().getExtensibilityElements()){
				if (ex instanceof SOAPBinding){
					logger.debug("bindingURI=" + ((SOAPBinding)ex).getTransportURI());
					break;
				}
			}

		}
		return soapHttpPort;
	}

	/**
	 * A port counts as SOAP 1.1 when its resolved WSDL port carries a SOAP address; any failure
	 * while resolving gives false.
	 */
	@SuppressWarnings("unused")
	private boolean isSoap11Port(WsPort wsPort) {
		try {
			Port jwsdlPort = getJWsdlPort(wsPort);
			for (Object ex: jwsdlPort.getExtensibilityElements()){
				if (ex instanceof SOAPAddress){
					return true;
				}
			}
		} catch (Exception e) {
			// port could not be resolved; treat it as not SOAP 1.1
		}

		return false;
	}

	/**
	 * Resolves the WSDL port by service name and port name through a helper built for the port's
	 * definition set.
	 */
	private Port getJWsdlPort(WsPort port) throws Exception {
		WSBindingHelper wsBindingHelper = getWSBindingHelper(port);

		String serviceName = port.getParent().getName();
		return wsBindingHelper.getPort(serviceName, port.getName());
	}

	/**
	 * Uses the same definitions-to-definition-set lookup as createConsumerComposite and fails the
	 * same way when the set is missing.
	 */
	private WSBindingHelper getWSBindingHelper(WsPort port) throws Exception {
		ModelFactoryExtensionPoint factories = registry.getExtensionPoint(ModelFactoryExtensionPoint.class);

		WsDefinitions wsdl = (WsDefinitions) ((WsService)port.getParent()).getParent();
		DefinitionSet definitionSet = (DefinitionSet) wsdl.getChild("Definitions",(short) 10);

		if(definitionSet == null){
			throw new FileNotFoundException("Definition set not found for " + wsdl.getPath());
		}

		return new WSBindingHelper(registry, definitionSet.getPath().toUrlString(), definitionSet.getTargetNamespace());
	}

	/**
	 * Unescapes the first SOAP address in place, e.g. "q?a=1&amp;b=2" becomes "q?a=1&b=2". The
	 * pattern has no regex metacharacters, so replaceAll matches it literally.
	 */
	Port fixupAddress(Port jport) {
		for (Object ex :jport.getExtensibilityElements() ){
			if (ex instanceof SOAPAddress){
				String address = ((SOAPAddress) ex).getLocationURI();
				address = address.replaceAll("&amp;", "&");
				((SOAPAddress) ex).setLocationURI(address);
				break;
			}
		}
		return jport;
	}


	/**
	 * Only stops further change events; components and references already added stay in
	 * defaultComposite and in the references map.
	 */
	public void release() {
        Repository repo =
        	    RepositoryManager.Provider.getInstance().getRepository();
        repo.unregisterChangeListener(this);
	}

}
