/*
 * Reads and writes binding.cis elements and resolves them into a usable binding model. Read parses
 * the name, uri and wsdlElement attributes, splitting wsdlElement into namespace, service QName
 * and port name. Resolve uses that namespace and service name, so read must run first. It loads
 * the WSDL definition, builds an OMElement-typed interface contract from the first port's port
 * type, and builds a private composite through CisServiceDynDeployer. It then sets the binding
 * type from the composite's first resource link and hands the composite to DeployTlv.
 */
package com.telrator.server.soa.runtime.binding.local.implement;

import com.telrator.server.soa.deployment.DeployTlv;
import com.telrator.server.soa.runtime.binding.local.CISLocalBinding;
import com.telrator.server.soa.runtime.binding.local.CISLocalBindingFactory;
import com.telrator.server.soa.runtime.core.CisServiceDynDeployer;
import com.telrator.server.soa.runtime.implementation.cis.CisImplementation;
import com.telrator.server.soa.runtime.implementation.cis.ResourceLink;

import java.util.Iterator;
import java.util.Map;

import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMElement;
import org.apache.tuscany.sca.assembly.AssemblyFactory;
import org.apache.tuscany.sca.assembly.Component;
import org.apache.tuscany.sca.assembly.Composite;
import org.apache.tuscany.sca.assembly.Implementation;
import org.apache.tuscany.sca.contribution.ModelFactoryExtensionPoint;
import org.apache.tuscany.sca.contribution.processor.StAXArtifactProcessor;
import org.apache.tuscany.sca.contribution.resolver.ModelResolver;
import org.apache.tuscany.sca.contribution.service.ContributionReadException;
import org.apache.tuscany.sca.contribution.service.ContributionResolveException;
import org.apache.tuscany.sca.contribution.service.ContributionWriteException;
import org.apache.tuscany.sca.interfacedef.InvalidInterfaceException;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLDefinition;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLFactory;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLInterface;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLInterfaceContract;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLObject;
import org.apache.tuscany.sca.policy.PolicyFactory;

public class CISLocalBindingProcessor implements StAXArtifactProcessor<CISLocalBinding>, CISLocalBindingConstants {

    private AssemblyFactory assemblyFactory;
    private CISLocalBindingFactory factory;
    private WSDLFactory wsdlFactory;
    private ModelFactoryExtensionPoint factories;

    private CisServiceDynDeployer dynDeployer;

    /**
     * Looks up the binding factory, WSDL factory and assembly factory from the extension point.
     */
    public CISLocalBindingProcessor(ModelFactoryExtensionPoint modelFactories) {
        this.factories = modelFactories;

        this.factory = modelFactories.getFactory(CISLocalBindingFactory.class);
        this.wsdlFactory = modelFactories.getFactory(WSDLFactory.class);
        assemblyFactory = modelFactories.getFactory(AssemblyFactory.class);
        // The deployer shares these factories and is used only in resolve, to build the private
        // composite.
        dynDeployer = new CisServiceDynDeployer(wsdlFactory, factories, assemblyFactory);
    }

    /**
     * Constructs a new BindingProcessor.
     */
    public CISLocalBindingProcessor(CISLocalBindingFactory factory, PolicyFactory policyFactory, ModelFactoryExtensionPoint modelFactories) {
        // Same setup as the other constructor, except the binding factory is passed in rather than
        // looked up.
        super();
        this.factory = factory;
        this.factories = modelFactories;
        this.wsdlFactory = modelFactories.getFactory(WSDLFactory.class);
        assemblyFactory = modelFactories.getFactory(AssemblyFactory.class);
        dynDeployer = new CisServiceDynDeployer(wsdlFactory, factories, assemblyFactory);
    }

    /**
     * Reads a <binding.cis/> element.
     */
    public CISLocalBinding read(XMLStreamReader reader) throws ContributionReadException, XMLStreamException {
        // Create an BindingCIS model object
        CISLocalBinding cisLocalBinding = factory.createCISLocalBinding();

        // Read an <binding.cis/> element
        // Set the binding name
        String name = reader.getAttributeValue(null, NAME);
        // Name and uri are optional; when an attribute is absent, the binding keeps whatever value
        // the factory gave it.
        if (name != null) {
            cisLocalBinding.setName(name);
        }

        // Set the binding URI
        String uri = reader.getAttributeValue(null, URI);
        if (uri != null) {
            cisLocalBinding.setURI(uri);
        }

        // Read the WSDL element
        String wsdlElement = reader.getAttributeValue(null, "wsdlElement");
        // Without wsdlElement the namespace, service name, port name and wsdlElement stay unset,
        // and resolve then works with a null namespace.
        if (wsdlElement != null) {
            int index = wsdlElement.indexOf('#');
            if (index == -1) {
                throw new ContributionReadException("Invalid WebService binding wsdlElement attribute: " + wsdlElement);
            }

            String namespace = wsdlElement.substring(0, index);
            cisLocalBinding.setNamespace(namespace);
            String localName = wsdlElement.substring(index + 1);
            // Only the wsdl.port form is accepted; a wsdl.service or wsdl.binding fragment is
            // rejected here.
            if (!localName.startsWith("wsdl.port")) {
                throw new ContributionReadException("Invalid CIS Local binding wsdlElement attribute: " + wsdlElement);
            }
            // Strips the "wsdl.port(" prefix and the last character. For "ns#wsdl.port(Svc/Port1)"
            // the namespace is "ns", the local part "wsdl.port(Svc/Port1)" has length 20, and
            // substring(10, 19) gives "Svc/Port1".
            localName = localName.substring("wsdl.port(".length(), localName.length() - 1);

            // Continuing the example, the slash is at index 3, so the service QName is (ns, Svc)
            // and the port name is Port1.
            int s = localName.indexOf('/');
            if (s == -1) {
                throw new ContributionReadException("Invalid WebService binding wsdlElement attribute: " + wsdlElement);
            }

            cisLocalBinding.setServiceName(new QName(namespace, localName.substring(0, s)));
            cisLocalBinding.setPortName(localName.substring(s + 1));
            cisLocalBinding.setWsdlElement(wsdlElement);

        }

        return cisLocalBinding;
    }

    /**
     * Writes an <binding.cis/> element.
     */
    public void write(CISLocalBinding cisLocalBinding, XMLStreamWriter writer) throws ContributionWriteException,
            XMLStreamException {
        writer.writeStartElement(BINDING_CIS_NAMESPACE, BINDING_CIS);

        if (cisLocalBinding.getName() != null) {
            writer.writeAttribute(NAME, cisLocalBinding.getName());
        }
        if (cisLocalBinding.getURI() != null) {
            writer.writeAttribute(URI, cisLocalBinding.getURI());
        }
        // The attribute is emitted only when a port name is set, which read does only together
        // with wsdlElement, so a read-then-write round trip keeps the attribute.
        if (cisLocalBinding.getPortName() != null) {
            writer.writeAttribute("wsdlElement", cisLocalBinding.getWsdlElement());
        }

        writer.writeEndElement();
    }

    /**
     * Returns the XML artifact QName.
     */
    public QName getArtifactType() {
        return BINDING_CIS_QNAME;
    }

    /**
     * Resolve all referenced models: the WSDL definition and WSDL port type, then the private
     * composite built for the binding.
     */
    public void resolve(CISLocalBinding cisLocalBinding, ModelResolver resolver) throws ContributionResolveException {

        // Resolve the WSDL definition
        WSDLDefinition wsdlDefinition = wsdlFactory.createWSDLDefinition();
        // A placeholder marked unresolved and carrying only the namespace is the key for the
        // resolver lookup. The unresolved flag on the returned model shows whether a definition
        // was found.
        wsdlDefinition.setUnresolved(true);
        wsdlDefinition.setNamespace(cisLocalBinding.getNamespace());
        WSDLDefinition resolved = resolver.resolveModel(WSDLDefinition.class, wsdlDefinition);
        // When the WSDL cannot be resolved, the definition, service and interface contract are all
        // left unset, but the private composite below is still built.
        if (!resolved.isUnresolved()) {
            // Definition, location and schemas are copied onto the binding's own WSDLDefinition
            // object rather than storing the resolver's object.
            wsdlDefinition.setDefinition(resolved.getDefinition());
            wsdlDefinition.setLocation(resolved.getLocation());
            wsdlDefinition.getXmlSchemas().addAll(resolved.getXmlSchemas());
            wsdlDefinition.setUnresolved(false);
            cisLocalBinding.setDefinition(wsdlDefinition);

            // Find the <wsdl:service> element in the resolved WSDL definition
            if (cisLocalBinding.getServiceName() != null) {
                // The service is looked up by the QName parsed in read. If it is not found, the
                // binding's service stays as it was.
                WSDLObject<Service> service = wsdlDefinition.getWSDLObject(Service.class, cisLocalBinding.getServiceName());
                if (service != null) {
                    wsdlDefinition.setDefinition(service.getDefinition());
                    cisLocalBinding.setService(service.getElement());
                }
            }
            PortType portType = null;
            // When the ports map is empty, portType stays null and no interface contract is
            // assigned.
            Map ports = cisLocalBinding.getService().getPorts();
            if (!ports.isEmpty()) {
                // just take the first one and generate the interface
                Port port = (Port) ports.values().iterator().next();
                // The first port in the map's iteration order supplies the port type, so with
                // several ports the choice follows that order.
                portType = port.getBinding().getPortType();
            }

            if (portType != null) {
                // Assign a WSDL interface contract the binding
                WSDLInterfaceContract interfaceContract = wsdlFactory.createWSDLInterfaceContract();
                WSDLInterface wsdlInterface;
                try {
                    // Interface creation failures are rethrown as ContributionResolveException,
                    // which aborts resolution of this binding.
                    wsdlInterface = wsdlFactory.createWSDLInterface(portType, wsdlDefinition, resolver);
                } catch (InvalidInterfaceException e) {
                    throw new ContributionResolveException(e);
                }
                // the CIS implementation behind the binding takes OMElement messages (CisInvoker)
                wsdlInterface.resetDataBinding(OMElement.class.getName());
                // Resetting the data binding to OMElement before the contract is attached means
                // the reference side sees OMElement-typed operations.
                interfaceContract.setInterface(wsdlInterface);
                // Assign the interface contract to the binding
                cisLocalBinding.setBindingInterfaceContract(interfaceContract);
            }
        }

        Composite composite = null;
        try {
            // Any exception from building the composite is wrapped. A null result is rejected
            // separately just below, so later steps always have a composite.
            composite = dynDeployer.buildComposite(cisLocalBinding, resolver);
        } catch (Exception e) {
            throw new ContributionResolveException(e);
        }
        if (composite == null) {
            throw new ContributionResolveException("Can not generate Private composite from local binding definition!");
        }

        // Only the first component of the generated composite is inspected. The type is set only
        // when its implementation is a CisImplementation.
        Implementation impl = composite.getComponents().get(0).getImplementation();
        if (impl instanceof CisImplementation) {
            CisImplementation cisImp = (CisImplementation) impl;

            Map<String, ResourceLink> resMap = cisImp.getDispatchMap();

            Iterator<ResourceLink> resLinkIter = resMap.values().iterator();
            // Only the first dispatch-map entry, in the map's iteration order, decides the binding
            // type.
            ResourceLink resLink = resLinkIter.next();
            // resource type 3 maps to a procedure binding, type 2 to a view binding
            if (resLink.getType() == 3) {
                // The values 2 and 1 equal CISLocalBinding.TYPE_PROC and TYPE_VIEW. Any other
                // resource type leaves the binding type unchanged.
                cisLocalBinding.setType(2);
            } else if (resLink.getType() == 2) {
                cisLocalBinding.setType(1);
            }
        }

        // This runs last, so the composite reaches DeployTlv only when every step above has
        // succeeded; a thrown exception leaves nothing stored.
        DeployTlv.setPrivateCompositeInThread(composite);
    }

    public Class<CISLocalBinding> getModelType() {
        return CISLocalBinding.class;
    }


}
