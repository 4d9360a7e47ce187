/*
 * Keeps the shared SCA default composite and the operation dispatch path map in step with the
 * repository's JMS-bound web service ports. At construction it scans every port under the services
 * tree, then listens for port and operation changes. Each JMS port gets a component and a promoted
 * composite service, recorded in newServices under the port's path. The path map is keyed by the
 * binding's address path plus an operation name and yields the port's URL string. getURI finds a
 * port's address through newServices, so path map entries can only be added or removed while the
 * port's entry is present there.
 */
package com.telrator.server.soa.model.assembly;

import com.telrator.common.api.AttributeList;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryChangeListener;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.WsDefinitions;
import com.telrator.server.repository.WsImplementation;
import com.telrator.server.repository.WsPort;
import com.telrator.server.repository.WsService;
import com.telrator.server.soa.model.jms.URLUtils;
import com.telrator.server.soa.runtime.binding.JMSBindingExtensionHelper;
import com.telrator.server.soa.runtime.binding.JMSProviderMessageProcessor;
import com.telrator.server.soa.runtime.binding.jms.impl.JMSBinding;
import com.telrator.server.soa.runtime.implementation.cis.CisImplementation;
import com.telrator.server.soa.runtime.implementation.cis.CisImplementationFactory;
import com.telrator.server.soa.runtime.implementation.cis.dispatch.IPathMap;
import com.telrator.server.soa.runtime.implementation.cis.dispatch.Pair;
import com.telrator.server.soa.runtime.implementation.cis.impl.CisImplementationFactoryImpl;
import com.telrator.server.soa.runtime.test.WSBindingHelper;
import com.telrator.server.soa.runtime.transport.jms.CisJMSResourceFactory;

import java.io.FileNotFoundException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Port;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;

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
import org.apache.tuscany.sca.core.ExtensionPointRegistry;
import org.apache.tuscany.sca.interfacedef.InterfaceContract;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLFactory;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLInterface;

@SuppressWarnings("unchecked")
public class ProviderRegistry extends ServiceRegistry implements RepositoryChangeListener {
	/**
	 * Read only by getHardcodedPort, which writes it into a SOAP binding as its transport URI.
	 */
	private static String TRANSPORT_URI = "http://schemas.xmlsoap.org/soap/jms";
	/**
	 * Read only by getHardcodedPort, which writes it as the SOAP address location of the port it
	 * is given.
	 */
	private static String LOCATION_URI = "jms:/queue.sample?transport.jms.ConnectionFactoryJNDIName=QueueConnectionFactory&java.naming.factory.initial=com.tibco.tibjms.naming.TibjmsInitialContextFactory&java.naming.provider.url=tcp://localhost:7222";
	
	private ExtensionPointRegistry registry;
	
	/**
	 * Taken from the extension registry, so the same instance is shared with whatever else reads
	 * that extension point. Keys are an address path plus an operation name, and values are a port
	 * URL string.
	 */
	private IPathMap pathMap;
	
	/**
	 * Port path to the component and composite service that this registry added to
	 * defaultComposite. It is used to take them out again and to give getURI each port's binding.
	 */
	private Map<Path, Pair<Component, org.apache.tuscany.sca.assembly.Service>> newServices = new HashMap<>();	
	
	/**
	 * Components and composite services are added to this composite and removed from it directly;
	 * it is never replaced.
	 */
	private Composite defaultComposite;
	
	private static final Logger logger = Logger.getLogger(ProviderRegistry.class);
	
	/**
	 * The ports already in the repository are handled as add events (code 1) with no before state
	 * before any listener is registered. If the scan throws, no listener is registered and the
	 * exception reaches the caller.
	 */
	public ProviderRegistry(ExtensionPointRegistry extensionRegistry, Composite defaultComposite) throws Exception {
		super();
		this.registry = extensionRegistry;
		this.defaultComposite = defaultComposite;
		pathMap = registry.getExtensionPoint(IPathMap.class);
		Repository repo = RepositoryManager.Provider.getInstance().getRepository();
		RepositoryConnection conn = null;
		List resources;
		try {
			// Read-only connection used only for the startup scan; the finally block closes it
			// whether the scan succeeds or fails.
			conn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
			resources = conn.getResourcesByType(WsPort.TYPE, WsPort.SUBTYPE);
			for (Object r : resources) {
				// A null after resource is enough here because isDataServicePort accepts a match
				// on either argument.
				if (isDataServicePort((Resource)r,null)) {
					handlePort(null, (WsPort)r, (short) 1, null);
				}
			}
			// JMS port changes (add, modify, delete)
			repo.registerChangeListener(this, 
					WsPort.TYPE, WsPort.SUBTYPE, 
					7,
					"SOA-ProviderRegistry-PortChange");
			// implementation changes (add, modify, delete)
			repo.registerChangeListener(this, 
					(short) 9, (short) 0, 
					7,
					"SOA-ProviderRegistry-ImplementationChange");
		} finally {
			// Guarded so that a failed open (null) or an already closed connection is not closed a
			// second time.
			if (conn != null && !conn.isClosed()) {
				conn.close(false);
			}
		}
	}

	/**
	 * Event codes follow handleOperations: 1 added, 2 updated, 4 deleted. Both listener
	 * registrations pass mask 7, which is 1 | 2 | 4. Ports are tested first, so a port resource
	 * never reaches the Link branch.
	 */
	@Override
	public void changeEvent(short[] events, int[] ids, RepositoryConnection before, RepositoryConnection after,	AttributeList opt) {
		for (int i=0; i<ids.length; i++) {
			// For an add, before may return null, and for a delete, after may; the helpers below
			// accept a null on either side.
			Resource beforeRes = before.getResource(ids[i]);
			Resource afterRes = after.getResource(ids[i]);
			try {
				if (isDataServicePort(beforeRes, afterRes)) {
					handlePort((WsPort)beforeRes, (WsPort)afterRes, events[i], opt);
				} else {
					if (isDataServiceLink(beforeRes, afterRes)) {
						// Operations of services with no JMS port are ignored, because only JMS
						// ports get entries in newServices and the path map.
						if(hasJMSPorts((Link)beforeRes) || hasJMSPorts((Link)afterRes)) {
							handleOperations((Link)beforeRes, (Link)afterRes, events[i], opt);
						}
					}
				}
			} catch (Exception e) {
				// Any failure is rethrown unchecked, which stops the loop, so the remaining ids of
				// the same event batch are not processed.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * True only when the port's binding profile type is one of the two SOAP-over-JMS namespaces; a
	 * null port counts as not JMS.
	 */
	private boolean isJMSPort(WsPort afterPort) {
		return (afterPort == null)?false:( ("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS".equals(afterPort.getBindingProfileType())
				               || "http://schemas.xmlsoap.org/soap/jms".equals(afterPort.getBindingProfileType())));
	}
	
	/**
	 * Only links whose parent is a WsImplementation can be checked; any other parent, or a null
	 * link, gives false. One JMS port on the implementation's service is enough.
	 */
	private boolean hasJMSPorts(Link link) {
		if (link != null && link.getParent() instanceof WsImplementation) {
			WsService service = ((WsImplementation)link.getParent()).getService();
			for (Object p : service.getPorts()) {
				if (isJMSPort((WsPort)p))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Matches when either side is a WsPort under the top-level services path. A port moved into or
	 * out of that tree is still handled on the side that matches.
	 */
	private boolean isDataServicePort(Resource r, Resource after) {
		return    (r != null && r instanceof WsPort && r.getPath().startsWith(new Path("services"))
				  || (after != null && after instanceof WsPort && after.getPath().startsWith(new Path("services"))));
	}
	
	/**
	 * Same test as isDataServicePort, but for Link resources, which stand for operations here.
	 */
	private boolean isDataServiceLink(Resource r, Resource after) {
		return    (r != null && r instanceof Link && r.getPath().startsWith(new Path("services"))
				  || (after != null && after instanceof Link && after.getPath().startsWith(new Path("services"))));
	}

	/**
	 * Returns null for any path that has no JMS provider registered.
	 */
	@Override
	public Pair<Component, org.apache.tuscany.sca.assembly.Service> getCompositeContribution(Path path) {
		return newServices.get(path);
	}

	/**
	 * The switch only logs. Every event, including an unknown code, goes on to rebuild the path
	 * map from the before and after links.
	 */
	private void handleOperations(Link beforeLink, Link afterLink, short event, AttributeList opt)
			throws Exception {
		switch (event) {
		case 1:
			if (logger.isDebug() && afterLink != null)
				logger.debug("Provider operation " + afterLink.getPath() + " is added");
			break;
		case 2:
			if (logger.isDebug() && beforeLink != null)
				logger.debug("Provider operation " + beforeLink.getPath() + " is updated");
			break;
		case 4:
			if (logger.isDebug() && beforeLink != null)
				logger.debug("Provider operation " + beforeLink.getPath() + " is deleted");
			break;
		default:
			// Do nothing
			break;
		}
		// Resolves to the Link overload: old entries for the operation are dropped across all
		// ports of its service, then new ones are added.
		updatePathMap(beforeLink, afterLink);
	}

	/**
	 * Events for non-JMS ports are ignored. When a port changes to or from JMS, the side that is
	 * still JMS controls what gets torn down or built.
	 */
	private void handlePort(WsPort beforePort, WsPort afterPort, short event, AttributeList opt) throws Exception {
		if (isJMSPort(beforePort) || isJMSPort(afterPort)) {
			Pair<Component, org.apache.tuscany.sca.assembly.Service> pair = null;
			switch (event) {
			// An update is done as a full remove and recreate. Removing the path map entries first
			// matters: getURI needs the old newServices entry, and without it the old entries
			// could not be found and would stay in the map.
			case 2: {
				if (logger.isDebug())
					logger.debug("Provider port " + beforePort.getPath() + " is removed");
				updatePathMap(beforePort, null);
				pair = newServices.remove(beforePort.getPath());
				if (pair != null) {
					removeProviderComposite(pair);
				}
				// If the port is no longer JMS after the update, nothing is recreated and the port
				// simply disappears from newServices.
				Pair<Component, org.apache.tuscany.sca.assembly.Service> compServPair = isJMSPort(afterPort) ? createProviderComposite(afterPort) : null;
				if (compServPair != null) {
					newServices.put(afterPort.getPath(), compServPair);
				}

				// This runs after the put so that getURI can find the new binding. If no pair was
				// created, getURI returns null and no entries are added.
				updatePathMap(null, afterPort);
				if (logger.isDebug())
					logger.debug("Provider port " + afterPort.getPath() + " is added");
				break;
			}
			case 4: {
				if (logger.isDebug())
					logger.debug("Provider port " + beforePort.getPath() + " removed");
				// The path map entries are removed while the port is still in newServices.
				updatePathMap(beforePort, null);
				// After this removal, getURI would return null for the port, which is why the path
				// map was cleared first.
				pair = newServices.remove(beforePort.getPath());
				if (pair != null) {
					removeProviderComposite(pair);
				}
				break;
			}
			// Covers add (code 1, including the startup scan) and any other code. An existing
			// entry for the path is left untouched, so a repeated add does not build a second
			// composite.
			default: {
				pair = newServices.get(afterPort.getPath());
				if (pair == null) {
					// May return null when the port has no connector or when a component with the
					// port's path as its name already exists.
					Pair<Component, org.apache.tuscany.sca.assembly.Service> compServPair = createProviderComposite(afterPort);
					if (compServPair != null) {
						newServices.put(afterPort.getPath(), compServPair);
					}
					// Must come after the put, because getURI reads the binding from newServices.
					updatePathMap(beforePort, afterPort);
					if (logger.isDebug())
						logger.debug("Provider port " + afterPort.getPath() + " is added");
				} else {
					if (logger.isDebug())
						logger.debug("Provider port " + afterPort.getPath() + " already exists !");
				}
			}
			}
		}
	}
	
		
	/**
	 * Operation-level overload: for every port of the operation's service, the (address path,
	 * operation name) entry is removed or put. A bad port URI is printed and skipped without
	 * stopping the loop.
	 */
	private void updatePathMap(Link before, Link after) {
		if (before != null) {
			WsImplementation impl = (WsImplementation)before.getParent();
			for (Object p : impl.getService().getPorts()) {
				try {
					String targetAddress = getURI((WsPort)p);
					pathMap.remove(targetAddress, before.getName());
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		}

		if (after != null) {
			WsImplementation impl = (WsImplementation)after.getParent();
			for (Object p : impl.getService().getPorts()) {
				try {
					String targetAddress = getURI((WsPort)p);
					// The value is the port's own URL, so a lookup by address path and operation
					// name leads back to the port that serves it.
					pathMap.put(targetAddress, after.getName(), ((WsPort)p).getPath().toUrlString());
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Port-level overload: all operations of the port's implementation are removed under the old
	 * address and then put under the new one. A null address, which means no registered binding,
	 * skips that half.
	 */
	private void updatePathMap(WsPort beforePort, WsPort afterPort) {
		if (beforePort != null) {
			try {
				String targetAddress = getURI(beforePort);
				if (targetAddress != null) {
					for (Object op : beforePort.getService().getImplementation().getOperations()) {
						pathMap.remove(targetAddress,((Link)op).getName());
					}
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}

		try {
			// afterPort may be null after a delete; getURI then returns null and nothing is added.
			String targetAddress = getURI(afterPort);
			if (targetAddress != null) {
				for (Object op : afterPort.getService().getImplementation().getOperations()) {
					pathMap.put(targetAddress, ((Link)op).getName(), afterPort.getPath().toUrlString());
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns only the path part of the address, taken from the first binding of the registered
	 * composite service. For example, a JMS URI of "jms:/orders?x=y" gives "/orders". It returns
	 * null for an unregistered port, for a WS binding without a SOAP address, and for any other
	 * binding type.
	 */
	private String getURI(WsPort wsPort) throws URISyntaxException {
		if (wsPort == null)
			return null;

		Pair<Component, org.apache.tuscany.sca.assembly.Service> scaPair = newServices.get(wsPort.getPath());
		if (scaPair == null)
			return null;
		
		org.apache.tuscany.sca.assembly.Binding binding = scaPair.getSecond().getBindings().get(0);
		if (binding instanceof WebServiceBinding) {// SOAP over HTTP
			Port wsdlPort = ((WebServiceBinding) binding).getPort();
			for (Object o : wsdlPort.getExtensibilityElements()) {
				if (o instanceof SOAPAddress) {
					// Only the first SOAPAddress found among the port's extensibility elements is
					// used.
					URI u = new URI(((SOAPAddress)o).getLocationURI());
					return u.getPath();
				}
			}
		} else	if (binding instanceof JMSBinding) {//SOAP over JMS
			// For JMS the address comes from the binding's own URI, the same value
			// createProviderComposite computes at the end.
			URI u = new URI(URLUtils.getJMSURI((JMSBinding)binding));
			return u.getPath();
		}
		
		return null;
	}
	
	// Create a SCA service component that Implement WSDL interface
	private Pair<Component, org.apache.tuscany.sca.assembly.Service> createWsProviderComposite(WsPort port) throws Exception {		
		// Builds a WS-bound provider. The port type name is the port name plus "Type", and the
		// component name is the port's grandparent name, a dot and the port name, rather than the
		// port path.
		ModelFactoryExtensionPoint factories = registry.getExtensionPoint(ModelFactoryExtensionPoint.class);
		AssemblyFactory af = factories.getFactory(AssemblyFactory.class);
		WSDLFactory wsdlFactory = factories.getFactory(WSDLFactory.class);
		WsDefinitions wsdl = ((WsService)port.getParent()).getDefinition();	
		// The WSDL's definition set child is required; without it no interface can be resolved, so
		// a FileNotFoundException is thrown naming the WSDL path.
		DefinitionSet defset = (DefinitionSet)wsdl.getChild("Definitions", (short) 10);	
		if (defset==null) {
			throw new FileNotFoundException("Definition set not found for " + wsdl.getPath());
		}
		
		CisImplementationFactory cisimf = new CisImplementationFactoryImpl();
		WSBindingHelper wsBindingHelper = new WSBindingHelper(registry, wsdl.getPath().toUrlString(), defset.getTargetNamespace());
		WebServiceBindingFactory wsbf = new DefaultWebServiceBindingFactory();
		String portType = port.getName()+"Type";
		String serviceName = port.getParent().getName();

		InterfaceContract scaInterface = wsdlFactory.createWSDLInterfaceContract();
		scaInterface.setInterface(wsBindingHelper.getWSDLInterface(portType));
			
		// create the implementation for the sca service 
		org.apache.tuscany.sca.assembly.Service implService = af.createService();
		implService.setName(serviceName+"$componentService");
		implService.setInterfaceContract(scaInterface);
		CisImplementation scaServiceImpl = cisimf.createCisImplementation();
		scaServiceImpl.getServices().add(implService);
		scaServiceImpl.setLocation(port.getParent().getPath().toUrlString());	
		scaServiceImpl.setMessageType(OMElement.class);		
		// Marked resolved so the implementation is used as built here.
		scaServiceImpl.setUnresolved(false);
			
		// create the scav1.1 service having the component service omElement
		org.apache.tuscany.sca.assembly.Service componentService = af.createService();
		componentService.setName(serviceName+"$componentService");
		componentService.setInterfaceContract(scaInterface);
			
		ComponentService cs = af.createComponentService();
		cs.setName(componentService.getName());
		cs.setService(componentService);
		// Create the sca component
		Component scaServiceComponent = af.createComponent();
		// deal with name conflication
		scaServiceComponent.setName(port.getParent().getParent().getName()+"."+port.getName());
		scaServiceComponent.setImplementation(scaServiceImpl);
		scaServiceComponent.getServices().add(cs);
			
		// Create the WebService binding for the sca service
		org.apache.tuscany.sca.binding.ws.WebServiceBinding wstBinding = wsbf.createWebServiceBinding();
		wstBinding.setService(wsBindingHelper.getService(serviceName));
		wstBinding.setPort(wsBindingHelper.getPort(serviceName, port.getName()));
		wstBinding.setDefinition(wsBindingHelper.getDefinition());
			
		// SCAv1.1 level composite service
		CompositeService compositeService = af.createCompositeService();
		compositeService.setName(serviceName);
		compositeService.setInterfaceContract(scaInterface);
		compositeService.getBindings().add(wstBinding);
		compositeService.setPromotedComponent(scaServiceComponent);
		// The composite service promotes the only component service, index 0, of the component
		// just built.
		compositeService.setPromotedService(scaServiceComponent.getServices().get(0));

		defaultComposite.getComponents().add(scaServiceComponent);
		defaultComposite.getServices().add(compositeService);
		return new Pair<>(scaServiceComponent,compositeService);	
	}
		
	/**
	 * Removes the exact component and service objects that were added, so it only works on pairs
	 * returned by the create methods.
	 */
	private void removeProviderComposite(Pair<Component, org.apache.tuscany.sca.assembly.Service> pair) throws Exception {
		defaultComposite.getComponents().remove(pair.getFirst());
		defaultComposite.getServices().remove(pair.getSecond());		
	}
	
	/**
	 * Returns null in two cases: the port has no connector, or the composite already has a
	 * component named with this port's path. The second case happens, for example, when the
	 * default composite already declares the service.
	 */
	private Pair<Component, org.apache.tuscany.sca.assembly.Service> createProviderComposite(WsPort port) throws Exception {		
		if (port.getConnector() == null) {
			logger.log("Port "+port.getPath()+" has no connector");
			return null;
		}	
		for (Component comp : defaultComposite.getComponents()) {
			// Components created below are named with the port path, so this check matches earlier
			// registrations of the same port.
			if (comp.getName() != null && comp.getName().equals(port.getPath().toString()))
				return null;
		}
		
		ModelFactoryExtensionPoint factories = registry.getExtensionPoint(ModelFactoryExtensionPoint.class);
		AssemblyFactory af = factories.getFactory(AssemblyFactory.class);			
		WSDLFactory wsdlFactory = factories.getFactory(WSDLFactory.class);
		WsDefinitions wsdl = ((WsService)port.getParent()).getDefinition();	
		DefinitionSet defset = (DefinitionSet)wsdl.getChild("Definitions", (short) 10);	
		if (defset==null) {
			throw new FileNotFoundException("Definition set not found for " + wsdl.getPath());
		}
		
		CisImplementationFactory cisimf = new CisImplementationFactoryImpl();
		WSBindingHelper wsBindingHelper = new WSBindingHelper(registry, defset.getPath().toUrlString(), defset.getTargetNamespace());
		JMSBinding jmsBinding = new JMSBinding();
		jmsBinding.setName(port.getPath().toString());
		String serviceName = port.getParent().getName();
		Port soapHttpPort = wsBindingHelper.getPort(serviceName, port.getName());
		// The interface is found through the port type that the WSDL binding for this service and
		// port refers to, not through a name built from the port name.
		String portType = soapHttpPort.getBinding().getPortType().getQName().getLocalPart();
		
		InterfaceContract scaInterface = wsdlFactory.createWSDLInterfaceContract();
		WSDLInterface wsdlInterface = wsBindingHelper.getWSDLInterface(portType);
		// Set to non-remotable before it is attached to the contract, so every service sharing
		// scaInterface sees this setting.
		wsdlInterface.setRemotable(false);
		scaInterface.setInterface(wsdlInterface);
		
		// create the implementation for the sca service 
		org.apache.tuscany.sca.assembly.Service implService = af.createService();		
		implService.setName(serviceName+"$implService");
		implService.setInterfaceContract(scaInterface);
		CisImplementation scaServiceImpl = cisimf.createCisImplementation();
		scaServiceImpl.getServices().add(implService);
		scaServiceImpl.setLocation(port.getParent().getPath().toUrlString());	
		scaServiceImpl.setMessageType(OMElement.class);		
		scaServiceImpl.setUnresolved(false);
			
		ComponentService cs = af.createComponentService();
		cs.setName(serviceName+"$implService");		
		// Create the sca component
		Component scaServiceComponent = af.createComponent();
		scaServiceComponent.setImplementation(scaServiceImpl);		
		// The port path is used as the name; the duplicate check above depends on this.
		scaServiceComponent.setName(port.getPath().toString());
		scaServiceComponent.getServices().add(cs);
		
		RepositoryConnection conn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();
		com.telrator.server.repository.Connector connector = null;
		try {
			// A connector name may refer to a single connector or to a group. For a group, the
			// first element is used. If neither resolves, creation fails and the exception reaches
			// changeEvent or the constructor.
			connector = ResourceApi.getConnector(conn, port.getConnector(), false);
			if (connector == null) {
				List<com.telrator.server.repository.Connector> connectors = ResourceApi.getConnectorGroup(conn, port.getConnector(), false);
				if (connectors.size() != 0) {
					connector = connectors.iterator().next(); // first element
				}
			}
			if (connector == null) {
				throw new Exception("The resource JMS connector '"+port.getConnector()+"' can't be found.");
			}
			
			jmsBinding.setInitialContextFactoryName(connector.getJndiContextFactory());
			jmsBinding.setJndiURL(connector.getJndiProviderUrl());
			jmsBinding.setConnectionFactoryName(connector.getQueueConnectionFactory());
		} finally {
			// The connection is closed here before the binding is finished; the values needed from
			// the connector have already been copied into the binding.
			if (conn != null && !conn.isClosed()) {
				conn.close(false);
			}
		}
		
		
		// The JMS destination is taken from the port's binding properties. If the key is missing,
		// the destination is null.
		String destinationName = (String) port.getBindingProperty().get("bindingPropertyTargetAddress");
		jmsBinding.setDestinationName(destinationName);

		JMSBindingExtensionHelper.addConnector(jmsBinding, connector);
		JMSBindingExtensionHelper.addWsPort(jmsBinding, port);
		
		jmsBinding.setRequestMessageProcessorName(JMSProviderMessageProcessor.class.getName());
		jmsBinding.setResponseMessageProcessorName(JMSProviderMessageProcessor.class.getName());
		jmsBinding.setJmsResourceFactoryName(CisJMSResourceFactory.class.getName());
		jmsBinding.setXMLFormat(true);
		// One of the two JMS binding profiles uses "SoapAction" as the operation selector property
		// and the other uses "SOAPAction"; the match is case-sensitive.
		if ("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS".equals(port.getBindingProfileType())) {
			jmsBinding.setOperationSelectorPropertyName("SoapAction");
		} else {
			jmsBinding.setOperationSelectorPropertyName("SOAPAction");
		}
		// Computed from the fully filled binding. getURI later takes the path of this value as the
		// address key for the path map.
		jmsBinding.setURI(URLUtils.getJMSURI(jmsBinding));
		
		// SCAv1.1 level composite service
		CompositeService serverService = af.createCompositeService();
		serverService.setName(serviceName);
		serverService.setInterfaceContract(scaInterface);
		serverService.getBindings().add(jmsBinding);
		serverService.setPromotedComponent(scaServiceComponent);
		serverService.setPromotedService(scaServiceComponent.getServices().get(0));

		defaultComposite.getComponents().add(scaServiceComponent);
		defaultComposite.getServices().add(serverService);
		return new Pair<>(scaServiceComponent,serverService);	
	}
	

	/**
	 * Builds a JMS-bound provider like createProviderComposite, but with connection settings,
	 * destination and selector fixed in code instead of taken from the port's connector and
	 * binding properties.
	 */
	private Pair<Component, org.apache.tuscany.sca.assembly.Service> createHardcodedProviderComposite(WsPort port) throws Exception {		
		ModelFactoryExtensionPoint factories = registry.getExtensionPoint(ModelFactoryExtensionPoint.class);
		AssemblyFactory af = factories.getFactory(AssemblyFactory.class);			
		WSDLFactory wsdlFactory = factories.getFactory(WSDLFactory.class);
		WsDefinitions wsdl = ((WsService)port.getParent()).getDefinition();		
		DefinitionSet defset = (DefinitionSet)wsdl.getChild("Definitions", (short) 10);		
		if (defset==null) {
			throw new FileNotFoundException("Definition set not found for " + wsdl.getPath());
		}
		
		CisImplementationFactory cisimf = new CisImplementationFactoryImpl();
		WSBindingHelper wsBindingHelper = new WSBindingHelper(registry, defset.getPath().toUrlString(), defset.getTargetNamespace());
		JMSBinding jmsBinding = new JMSBinding();
		String portType = port.getName()+"Type";
		String serviceName = port.getParent().getName();
		
		InterfaceContract scaInterface = wsdlFactory.createWSDLInterfaceContract();
		scaInterface.setInterface(wsBindingHelper.getWSDLInterface(portType));
		
		// create the implementation for the sca service 
		org.apache.tuscany.sca.assembly.Service implService = af.createService();
		implService.setName(serviceName+"$implService");
		implService.setInterfaceContract(scaInterface);
		CisImplementation scaServiceImpl = cisimf.createCisImplementation();
		scaServiceImpl.getServices().add(implService);
		scaServiceImpl.setLocation(port.getParent().getPath().toUrlString());	
		scaServiceImpl.setMessageType(OMElement.class);		
		scaServiceImpl.setUnresolved(false);
			
		// create the scav1.1 service having the component service omElement
		org.apache.tuscany.sca.assembly.Service componentService = af.createService();
		componentService.setName(serviceName+"$componentService");
		componentService.setInterfaceContract(scaInterface);
			
		ComponentService cs = af.createComponentService();
		cs.setName(componentService.getName());
		cs.setService(componentService);
		// Create the sca component
		Component scaServiceComponent = af.createComponent();
		scaServiceComponent.setImplementation(scaServiceImpl);
		// deal with name conflication
		scaServiceComponent.setName(port.getParent().getParent().getName()+"."+port.getName());
		scaServiceComponent.getServices().add(cs);
		
		// The returned port is not used; the call only looks up the service and port.
		wsBindingHelper.getPort(serviceName, port.getName());
		
		jmsBinding.setInitialContextFactoryName("com.tibco.tibjms.naming.TibjmsInitialContextFactory");
		jmsBinding.setJndiURL("tibjmsnaming://localhost:7222");
		jmsBinding.setConnectionFactoryName("QueueConnectionFactory");
		jmsBinding.setDestinationName("queue.sample");
		

		jmsBinding.setXMLFormat(true);
		jmsBinding.setOperationSelectorPropertyName("SOAPAction");
		// Computed after the fixed connection settings and destination are set on the binding.
		jmsBinding.setURI(URLUtils.getJMSURI(jmsBinding));
		
		// SCAv1.1 level composite service
		CompositeService serverService = af.createCompositeService();
		serverService.setName(serviceName);
		serverService.setInterfaceContract(scaInterface);
		serverService.getBindings().add(jmsBinding);
		serverService.setPromotedComponent(scaServiceComponent);
		serverService.setPromotedService(scaServiceComponent.getServices().get(0));

		defaultComposite.getComponents().add(scaServiceComponent);
		defaultComposite.getServices().add(serverService);
		return new Pair<>(scaServiceComponent,serverService);	
	}
	
	
	/**
	 * Same removal as removeProviderComposite.
	 */
	private void removeHardcodedProviderComposite(Pair<Component, org.apache.tuscany.sca.assembly.Service> pair) throws Exception {
		defaultComposite.getComponents().remove(pair.getFirst());
		defaultComposite.getServices().remove(pair.getSecond());		
	}
	
	/**
	 * Changes the given WSDL port in place and returns the same object. Only the first SOAP
	 * address and the first SOAP binding found are changed.
	 */
	Port getHardcodedPort(Port soapHttpPort) {
		for (Object ex: soapHttpPort.getExtensibilityElements()) {
			if (ex instanceof SOAPAddress) {
				((SOAPAddress)ex).setLocationURI(LOCATION_URI);
				break;
			}
		}
		for (Object ex: soapHttpPort.getBinding().getExtensibilityElements()) {
			if (ex instanceof SOAPBinding) {
				((SOAPBinding)ex).setTransportURI(TRANSPORT_URI);
				break;
			}
		}
		// The values are read back from the port after the change, so the log shows what was
		// actually stored.
		if (logger.isDebug()) {
			logger.debug("Using Hardcoded Port");
			for (Object ex: soapHttpPort.getExtensibilityElements()) {
				if (ex instanceof SOAPAddress) {
					logger.debug("location="+((SOAPAddress)ex).getLocationURI());
					break;
				}
			}
			for (Object ex: soapHttpPort.getBinding().getExtensibilityElements()) {
				if (ex instanceof SOAPBinding) {
					logger.debug("bindingURI="+((SOAPBinding)ex).getTransportURI());
					break;
				}
			}
		}
		return soapHttpPort;
	}
	

	/**
	 * Unregisters this listener from both registrations. After this, repository changes no longer
	 * reach the composite or the path map, but the entries already added stay in place.
	 */
	public void release() {
		Repository repo = RepositoryManager.Provider.getInstance().getRepository();
		repo.unregisterChangeListener(this);				
		
	}
}
