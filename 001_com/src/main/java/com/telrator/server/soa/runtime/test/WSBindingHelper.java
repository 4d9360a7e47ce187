package com.telrator.server.soa.runtime.test;

import com.telrator.server.soa.model.assembly.ServiceRegistry;
import com.telrator.server.soa.runtime.core.CisWSDLModelResolver;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.wsdl.Fault;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

import org.apache.tuscany.sca.contribution.ModelFactoryExtensionPoint;
import org.apache.tuscany.sca.contribution.resolver.DefaultModelResolver;
import org.apache.tuscany.sca.contribution.resolver.ModelResolver;
import org.apache.tuscany.sca.contribution.service.ContributionReadException;
import org.apache.tuscany.sca.core.ExtensionPointRegistry;
import org.apache.tuscany.sca.core.UtilityExtensionPoint;
import org.apache.tuscany.sca.interfacedef.DataType;
import org.apache.tuscany.sca.interfacedef.InvalidInterfaceException;
import org.apache.tuscany.sca.interfacedef.impl.DataTypeImpl;
import org.apache.tuscany.sca.interfacedef.util.ElementInfo;
import org.apache.tuscany.sca.interfacedef.util.FaultException;
import org.apache.tuscany.sca.interfacedef.util.TypeInfo;
import org.apache.tuscany.sca.interfacedef.util.XMLType;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLDefinition;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLFactory;
import org.apache.tuscany.sca.interfacedef.wsdl.WSDLInterface;
import org.apache.tuscany.sca.interfacedef.wsdl.impl.InvalidWSDLException;
import org.apache.tuscany.sca.interfacedef.wsdl.impl.WSDLInterfaceIntrospectorImpl;
import org.apache.tuscany.sca.interfacedef.wsdl.xml.WSDLDocumentProcessor;
import org.apache.tuscany.sca.monitor.Monitor;
import org.apache.tuscany.sca.monitor.MonitorFactory;
import org.apache.tuscany.sca.xsd.XSDFactory;
import org.apache.tuscany.sca.xsd.XSDefinition;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * A helper Class to retrieves information from a WSDL document. A WSBindingHelper is initialized with a WSDL document,
 * then its getXXX() methods can be used to get WSDL definitions.
 */
public class WSBindingHelper {

    private WSDLDocumentProcessor processor;

    private CisWSDLModelResolver wsdlResolver;

    private ModelResolver resolver;

    private XSDFactory xsdFactory;

    private WSDLFactory wsdlFactory;

    private String wsdlPath;

    private String namespace;

    private Monitor monitor;

    private ModelFactoryExtensionPoint factories;

    private WSDLDefinition definition;

    public WSDLDefinition getDefinition() {
        return this.definition;
    }

    /**
     * Construct a WSBindingHelper.
     *
     * @param registry - Extension point registry.
     * @param wsdlPath - Path to the WSDL document
     * @param namespace - The namespace
     * @throws ContributionReadException - Error loading WSDL.
     * @throws MalformedURLException - WSDL URL is invalid.
     * @throws URISyntaxException - Error creating URI from WSDL URL.
     */
    public WSBindingHelper(ExtensionPointRegistry registry, String wsdlPath, String namespace) throws ContributionReadException, MalformedURLException, URISyntaxException {

        // The factories must be fetched first: the schema factory, the WSDL factory and the
        // document processor below all depend on them.
        factories = registry.getExtensionPoint(ModelFactoryExtensionPoint.class);

        UtilityExtensionPoint utilities = registry.getExtensionPoint(UtilityExtensionPoint.class);
        MonitorFactory monitorFactory = utilities.getUtility(MonitorFactory.class);
        // With no MonitorFactory registered, monitor stays null and the processor is built with a
        // null monitor.
        if (monitorFactory != null) {
            monitor = monitorFactory.createMonitor();
        }
        xsdFactory = factories.getFactory(XSDFactory.class);
        wsdlFactory = factories.getFactory(WSDLFactory.class);
        WSDLDocumentProcessor processor = new WSDLDocumentProcessor(factories, monitor);

        wsdlResolver = new CisWSDLModelResolver(null, factories);
        resolver = new DefaultModelResolver();
        this.wsdlPath = wsdlPath;
        URL url = ServiceRegistry.newURL(wsdlPath);
        // The document URI is built from the file part of the URL that ServiceRegistry.newURL
        // creates from wsdlPath.
        definition = processor.read(null, new URI(url.getFile()), url);

        //Add definition to wsdl resolver
        wsdlResolver.addModel(definition);

        //Resolve definition -- otherwise there is no namespace
        definition = wsdlResolver.resolveModel(WSDLDefinition.class, definition);

        // A null namespace falls back to the WSDL target namespace. Every lookup below builds its
        // QName in this namespace, so services and port types declared under another namespace are
        // not found.
        if (namespace == null) {
            this.namespace = definition.getDefinition().getTargetNamespace();
        } else {
            this.namespace = namespace;
        }

    }

    /**
     * Get the called Service from the namespace.
     * @param serviceName - The name of the service to retrieve
     * @return Service - The Service definition
     */
    public Service getService(String serviceName) {
        // Returns null when the definition has no service with this qualified name.
        return definition.getDefinition().getService(new QName(namespace, serviceName));
    }

    /** Get the called Port from the named Service in the namespace.
     *
     * @param serviceName - The name of the service that contains the Port
     * @param portName - The name of the Port to return
     * @return Port - The Port for the named service and port name.
     */
    public Port getPort(String serviceName, String portName) {
        Service service = getService(serviceName);
        // Returns null when either the service or the port is missing.
        return service != null ? service.getPort(portName) : null;
    }

    /**
     * Get the called PortType in the namespace.
     * @param portTypeName - The name of the PortType to return
     * @return PortType - The PortType for the named PortType name.
     */
    public PortType getPortType(String portTypeName) {
        return definition.getDefinition().getPortType(new QName(namespace, portTypeName));
    }

    /**
     *Operation for the name passed in.
     * @param portTypeName - The name of the PortType that contains the Operation
     * @param operationName - The name of the Operation to return
     * @return Operation - The Operation
     */
    public Operation getOperation(String portTypeName, String operationName) {
        // NOTE: We ignore input and output types here
        PortType pt = definition.getDefinition().getPortType(new QName(namespace, portTypeName));
        return pt != null ? pt.getOperation(operationName, null, null) : null;
    }

    /**
     * Get the WSDLInterface for the given portTypeName
     * @param name - the name of the interface
     * @return WSDLInterface
     * @throws InvalidInterfaceException etc
     */
    public WSDLInterface getWSDLInterface(String name) throws InvalidInterfaceException {
        // Tuscany throws an exception when there is an invalid schema element.
        // Catch it, don't report it, !! this is a hack !!
        WSDLInterface wsdlInterface = null;
        // Throwable is caught, Errors included. The interface is returned in whatever state
        // introspection reached, so it can be partly filled in. It is null only if
        // createWSDLInterface itself failed.
        try {
            wsdlInterface = wsdlFactory.createWSDLInterface();
            PortType portType = getPortType(name);
            WSDLInterfaceIntrospectorImpl introspector = new WSDLInterfaceIntrospectorImpl(factories);
            introspector.introspectPortType(wsdlInterface, portType, definition, null);
        } catch (Throwable e){
            System.err.println("Tuscany Hack -- ignore partially constructed interface definition");
        }
        return wsdlInterface;
    }

    /**
     * Return a DataType<List<DataType>> object that describes the input message of a given operation.
     * @param operation The WSDL PortType operation.
     * @param inlineSchemas
     */
    public DataType<List<DataType>> getInputType(Operation operation, XmlSchemaCollection inlineSchemas) throws InvalidWSDLException {
        Input input = operation.getInput();
        Message message = input == null ? null : input.getMessage();
        // Part types are looked up in the given inline schemas. The result is never null, because
        // a missing input message yields an empty part list.
        DataType<List<DataType>> inputType = getMessageType(message, inlineSchemas);
        inputType.setDataBinding("idl:input");
        return inputType;
    }

    /**
     * Return a DataType<XMLType> object that describes the output message of a given operation.
     * @param operation The WSDL PortType operation.
     * @param inlineSchemas
     */
    public DataType<XMLType> getOutputType(Operation operation, XmlSchemaCollection inlineSchemas) throws InvalidWSDLException {
        DataType<XMLType> outputType = null;
        Output output = operation.getOutput();
        Message outputMsg = output == null ? null : output.getMessage();
        @SuppressWarnings("rawtypes")
        List outputParts = outputMsg == null ? null : outputMsg.getOrderedParts(null);
        // No output message or no parts gives a null output type. More than one part is rejected.
        if (outputParts != null && outputParts.size() > 0) {
            if (outputParts.size() > 1) {
                throw new InvalidWSDLException("Multi-part output is not supported");
            }
            @SuppressWarnings("unchecked")
            Part part = (Part)outputParts.get(0);
            outputType = getDataType(part, inlineSchemas);
        }
        return outputType;
    }

    /**
     * Looks in the inline schemas first. Only if that fails does it resolve a schema for the
     * type's namespace. Returns null when neither holds the type, and the caller turns that into
     * an InvalidWSDLException.
     */
    private XmlSchemaType getType(QName typeName, XmlSchemaCollection inlineSchemas) {
        XmlSchemaType type = inlineSchemas.getTypeByQName(typeName);
        if (type == null) {
            XSDefinition definition = xsdFactory.createXSDefinition();
            definition.setNamespace(typeName.getNamespaceURI());
            definition.setUnresolved(true);
            definition = resolver.resolveModel(XSDefinition.class, definition);
            if (definition.getSchema() != null) {
                type = definition.getSchema().getTypeByName(typeName);
            }
        }
        return type;
    }

    /**
     * Same two-step lookup as getType, for global elements. A null result means the element was
     * not found in either place.
     */
    private XmlSchemaElement getElement(QName elementName, XmlSchemaCollection inlineSchemas) {
        XmlSchemaElement element = inlineSchemas.getElementByQName(elementName);
        if (element == null) {
            XSDefinition definition = xsdFactory.createXSDefinition();
            definition.setUnresolved(true);
            definition.setNamespace(elementName.getNamespaceURI());
            definition = resolver.resolveModel(XSDefinition.class, definition);
            if (definition.getSchema() != null) {
                element = definition.getSchema().getElementByName(elementName);
            }
        }
        return element;
    }

    /**
     * Return the fault type for an operation, in the form of a DataType<FaultException>([DataType<XMLType>, ...]).
     * @param operation
     * @param inlineSchemas
     * @return The fault type for an operation.
     */
    public List<DataType> getFaultTypes(Operation operation, XmlSchemaCollection inlineSchemas) throws InvalidWSDLException {
        List<DataType> faultTypes = null;
        @SuppressWarnings("rawtypes")
        Collection faults = operation.getFaults().values();
        // The list is always non-null. It is empty when the operation declares no faults.
        faultTypes = new ArrayList<DataType>();
        for (Object f : faults) {
            Fault fault = (Fault)f;
            Message faultMsg = fault.getMessage();
            @SuppressWarnings("rawtypes")
            List faultParts = faultMsg.getOrderedParts(null);
            // Each fault message must have exactly one part. Zero parts or several parts throw.
            if (faultParts.size() != 1) {
                throw new InvalidWSDLException("The fault message MUST have a single part");
            }
            @SuppressWarnings("unchecked")
            Part part = (Part)faultParts.get(0);
            // The part's XML type becomes the logical type of a FaultException data type.
            faultTypes.add(new DataTypeImpl<Object>(FaultException.class, getDataType(part, inlineSchemas)));
        }
        return faultTypes;
    }

    private DataType<List<DataType>> getMessageType(Message message, XmlSchemaCollection inlineSchemas) throws InvalidWSDLException {
        List<DataType> partTypes = new ArrayList<DataType>();
        if (message != null) {
            @SuppressWarnings("rawtypes")
            Collection parts = message.getOrderedParts(null);
            for (Object p : parts) {
                DataType<XMLType> partType = getDataType((Part)p, inlineSchemas);
                partTypes.add(partType);
            }
        }
        // The physical type is Object[], and the logical type lists one DataType per part in WSDL
        // order. A null message gives an empty list.
        return new DataTypeImpl<List<DataType>>(null, Object[].class, partTypes);
    }

    /**
     * An element-style part uses the resolved global element. A type-style part gets a synthetic
     * element named after the part, with no namespace and with the resolved type. A part with
     * neither form gets an element with no schema type, so its TypeInfo is null.
     */
    private DataType<XMLType> getDataType(Part part, XmlSchemaCollection inlineSchemas) throws InvalidWSDLException {
        XmlSchemaElement element;
        QName elementName = part.getElementName();
        if (elementName != null) {
            element = getElement(elementName, inlineSchemas);
            if (element == null) {
                throw new InvalidWSDLException("Element cannot be resolved: " + elementName.toString());
            }
        } else {
            element = new XmlSchemaElement();
            element.setName(part.getName());
            element.setQName(new QName(null, part.getName()));
            QName typeName = part.getTypeName();
            if (typeName != null) {
                XmlSchemaType type = getType(typeName, inlineSchemas);
                if (type == null) {
                    throw new InvalidWSDLException("Type cannot be resolved: " + typeName.toString());
                }
                element.setSchemaType(type);
                element.setSchemaTypeName(type.getQName());
            }
        }
        return new DataTypeImpl<XMLType>(null, Object.class, new XMLType(getElementInfo(element)));
    }

    private static ElementInfo getElementInfo(XmlSchemaElement element) {
        if (element == null) {
            return null;
        }
        return new ElementInfo(element.getQName(), getTypeInfo(element.getSchemaType()));
    }

    /**
     * Walks up the base-type chain and nests one TypeInfo per level. For example, type A
     * restricting B, where B has no base, gives TypeInfo(A, simple, TypeInfo(B, simple, null)).
     */
    private static TypeInfo getTypeInfo(XmlSchemaType type) {
        if (type == null) {
            return null;
        }
        // The base type is cast to XmlSchemaType, so a base of any other class throws
        // ClassCastException.
        XmlSchemaType baseType = (XmlSchemaType)type.getBaseSchemaType();
        QName name = type.getQName();
        boolean simple = type instanceof XmlSchemaSimpleType;
        if (baseType == null) {
           return new TypeInfo(name, simple, null);
        } else {
           return new TypeInfo(name, simple, getTypeInfo(baseType));
        }
    }

}
