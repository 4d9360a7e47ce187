/*
 * Builds the WSDL and XML Schema documents that describe one SOAP port of a composite Web service.
 * getMetadata takes one of two paths. It reads the stored contract WSDL for contract-first
 * bindings, or else builds a port type, messages and schema elements from the service's
 * operations. It then removes all services and bindings, rebuilds the binding, service, port and
 * any policy references, and writes every document as a Source. The partial model lives in
 * instance fields that the private methods read and grow, so the calls in getMetadata depend on
 * their order. Secondary documents get ?wsdl=N and ?xsd=N locations, which are checked against the
 * locations already used, and subclasses supply the SOAP-specific extension elements through the
 * abstract addSOAPBindingElements overloads.
 */
package com.telrator.server.ws;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.DefinitionSetSource;
import com.telrator.common.repository.Path;
import com.telrator.common.ws.SchemaConstants;
import com.telrator.common.ws.SchemaModelImporter;
import com.telrator.common.ws.SchemaModelReader;
import com.telrator.common.ws.WSDLExtensionRegistryFactory;
import com.telrator.common.ws.WSDLModel;
import com.telrator.common.ws.WSDLModelImporter;
import com.telrator.common.ws.WSDLModelReader;
import com.telrator.common.ws.WSDLModelWriter;
import com.telrator.common.ws.binding.AbstractLocationMapper;
import com.telrator.common.ws.binding.WSParameterDirection;
import com.telrator.common.ws.binding.WSParameterStyle;
import com.telrator.common.ws.binding.soap.SOAPBindingLocation;
import com.telrator.common.ws.binding.soap.SOAPCursorBinding;
import com.telrator.common.ws.binding.soap.SOAPDataBinding;
import com.telrator.common.ws.binding.soap.SOAPMessageBinding;
import com.telrator.common.ws.binding.soap.SOAPOperationBinding;
import com.telrator.common.ws.binding.soap.SOAPParameterBinding;
import com.telrator.common.ws.binding.soap.SOAPPortBinding;
import com.telrator.common.ws.binding.soap.SOAPWrapper;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.XmlDataType;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.repository.CompositeWebService;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.MetadataNameComparator;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.ws.policy.PolicyManager;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Import;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.schema.SchemaImport;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaContentModel;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaExternal;
import org.apache.ws.commons.schema.XmlSchemaForm;
import org.apache.ws.commons.schema.XmlSchemaImport;
import org.apache.ws.commons.schema.XmlSchemaInclude;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaObjectTable;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSimpleContent;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentRestriction;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.apache.ws.commons.schema.XmlSchemaUse;
import org.apache.ws.commons.schema.constants.Constants;
import org.apache.ws.commons.schema.utils.NamespaceMap;
import org.apache.ws.commons.schema.utils.NamespacePrefixList;

/**
 * Keeps all per-request generation state in instance fields that getMetadata overwrites at the
 * start of each call, so two concurrent calls on one instance would share and corrupt that state.
 */
abstract class SOAPMetadataProvider implements WSMetadataProvider<SOAPPortBinding> {

	protected static final Logger logger = Logger.getLogger(SOAPMetadataProvider.class);

	/**
	 * Model under construction: its definition is the main WSDL document and its schema collection
	 * holds every XML schema, and both are written out by generateMetadataSources.
	 */
	protected WSDLModel<XmlSchemaCollection> wsdlModel;
    /**
     * Main WSDL definition, the same object as wsdlModel's definition; imports, policies and the
     * port are attached here even when a binding or service lives in an imported definition.
     */
    protected Definition definition;
    /**
     * Same collection as the model's schema, set by ensureSchemaCollectionExists; generated
     * schemas and definition sets loaded for XML types all end up in it.
     */
    protected XmlSchemaCollection schemaCollection;
    protected CompositeWebService compositeService;
    protected SOAPPortBinding portBinding;
    /**
     * Binding built by createBinding; createPort and configureBindingOperation attach to it, so it
     * must exist before either runs.
     */
    protected Binding binding;
    protected PortType portType;
    /**
     * Locations already taken, seeded from a contract's sources and extended by both location
     * generators so generated ?wsdl=N and ?xsd=N URLs never repeat one already present;
     * getMetadata does not clear it.
     */
    protected Set<String> existingSourceURIs = new HashSet<String>();
    /**
     * Endpoint URL without query; the primary WSDL is baseURL?wsdl and secondary documents append
     * ?wsdl=N or ?xsd=N.
     */
    protected String baseURL;
	protected Port port;
	protected Service service;
	/**
	 * When false, createPolicyImport returns at once and no policy elements are added.
	 */
	protected boolean hasPolicyReference;
	/**
	 * Policy names already attached during the current call, so a name used by the port, an
	 * operation and a message is added only once.
	 */
	protected HashSet<String> importedPolicyFiles;

	/**
	 * Records the arguments and runs the steps in a fixed order. createBinding needs the port type
	 * from the read or created model, and createPort needs both this.binding and this.service. Any
	 * failure is logged and rethrown wrapped in CompositeRuntimeException.
	 */
	@Override
	public List<Source> getMetadata(CompositeWebService service, SOAPPortBinding portBinding, String baseURL) {
        this.compositeService = service;
        this.portBinding = portBinding;
        this.baseURL = baseURL;
        // The schema collection is rebuilt on every call, so definition sets loaded into an
        // earlier call's collection must be read again.
        this.includedDefinitionSets.clear();
        try {
            readOrCreateWSDLModel(portBinding);
            // Must come before createPolicyImport, because it clears the main definition's
            // extensibility elements, which is where the policy step adds its elements.
            removeServicesAndBindings();
            // createBinding and createService may import new definitions for other namespaces;
            // those imports must exist before the namespace copy step below.
            createBinding();
            createService();
            createPort();
            createPolicyImport();
            // Runs after every import has been created, so definitions imported during this call
            // also receive the main definition's prefixes.
            registerNamespacesOnImportedDefinitions();
            return generateMetadataSources();
        } catch (Exception e) {
            logger.log("Error generating metadata for Web service " + service.getPath(), e);
            throw new CompositeRuntimeException(e);
        }
	}

	//---------------------------------------------------------------------------
    // Begin private methods
    //---------------------------------------------------------------------------

    private void registerNamespacesOnImportedDefinitions() {
        // Copies each prefix mapping of the main definition into every directly imported
        // definition that has no prefix yet for that URI; imports of imports are not visited.
        // Example: main maps tns to urn:a and an import has no prefix for urn:a, so the import
        // gains tns for urn:a.
        for (Vector<Import> imports : ((Map<String, Vector<Import>>) this.definition.getImports()).values()) {
            if (null != imports) {
                for (Import wsdlImport : imports) {
                    if (null != wsdlImport.getDefinition()) {
                        Definition impDefinition = wsdlImport.getDefinition();
                        for (Map.Entry<String, String> namespaceMapping : ((Map<String, String>) this.definition.getNamespaces()).entrySet()) {
                            // Despite the variable name, this is the imported definition's prefix
                            // for the namespace URI; null means that URI is not mapped there yet.
                            String uri =  impDefinition.getPrefix(namespaceMapping.getValue());
                            if (null == uri) {
                                impDefinition.addNamespace(namespaceMapping.getKey(), namespaceMapping.getValue());
                            }
                        }

                    }
                }
            }
        }
    }


	/**
	 * Rewrites document locations before writing, then turns each written document into a
	 * StreamSource whose system id is its location. The schema mapper's mapLocation ignores the
	 * old location and draws the next free ?xsd=N URL, and the WSDL mapper likewise draws the next
	 * free ?wsdl=N URL.
	 */
	private List<Source> generateMetadataSources() throws Exception {
        AbstractLocationMapper schemaLocationMapper = new AbstractLocationMapper() {
            @Override
            public String mapLocation(String oldLocation) throws Exception {
                return generateSecondarySchemaLocationURL();
            }
        };

        AbstractLocationMapper wsdlLocationMapper = new AbstractLocationMapper() {
            // If a schema import uses the wsdl location as schema location
            // then the mapping should override that
            {
                // Maps the main document's own base URI to the primary ?wsdl URL instead of a
                // numbered one.
                addLocationMapping(SOAPMetadataProvider.this.definition.getDocumentBaseURI(),
                                   SOAPMetadataProvider.this.baseURL + "?wsdl");
            }

            @Override
            public String mapLocation(String oldLocation) throws Exception {
                return generateSecondaryWSDLLocationURL();
            }
        };

        // The same visited set goes to both remapping passes, so what the WSDL pass records is
        // visible to the schema pass.
        Set visited = new HashSet();
        WSDLModelImporter.remapLocations(this.wsdlModel.getDefinition(), wsdlLocationMapper, schemaLocationMapper, visited);
        SchemaModelImporter.remapLocations(this.wsdlModel.getSchema(), schemaLocationMapper, visited);

        // One entry per document, carrying its text and its remapped location.
        List<DefinitionSetSource> definitionSetSources = WSDLModelWriter.write(this.wsdlModel);
        List<Source> sources = new ArrayList<Source>();
        for (DefinitionSetSource definitionSetSource : definitionSetSources) {
            sources.add(new StreamSource(new StringReader(definitionSetSource.getSourceText()), definitionSetSource.getLocation()));
        }

        return sources;
    }

    private void readOrCreateWSDLModel(SOAPPortBinding portBinding) throws Exception {
        // Contract-first bindings start from the stored contract WSDL; all others have their WSDL
        // generated from the service's operation links.
        if (portBinding.isContractFirst()) {
            readWDSLModel();
        } else {
            createWSDLModel();
        }
    }

    /**
     * Loads the contract definition set and reads its sources into a fresh model. It throws a
     * RuntimeException when no contract path is set, when the resource is not found, or when the
     * definition set's impact level is non-zero.
     */
    private void readWDSLModel() throws Exception {
	    if (this.portBinding.getContract() == null) {
	        throw new RuntimeException("WSDL contract is not set.");
	    }

        // Get the definition set.
        DefinitionSet definitionSet = (DefinitionSet) this.compositeService.getConnection().getResource(this.portBinding.getContract(), (short) 10);
        if (definitionSet == null) {
            throw new RuntimeException("WSDL contract is not found.");
        }

        // If the definition set is impacted, throw an exception.
        if (definitionSet.getImpactLevel() != 0) {
            throw new RuntimeException("WSDL contract is impacted: " + definitionSet.getImpactMessage());
        }

        // Get definition set source entries and read WSDL model from it.
        List<DefinitionSetSource> definitionSetSources = definitionSet.getDefinitionSetSources();
        // Recorded before anything is generated, so new ?wsdl=N and ?xsd=N locations skip the URLs
        // the contract documents already use.
        readExistingSourceURIs(definitionSetSources);
        this.wsdlModel = WSDLModelReader.read(definitionSetSources, XmlSchemaCollection.class);
        // Cached in its own field because most builder methods work on this.definition directly.
        this.definition = this.wsdlModel.getDefinition();

        // Initialize schema.
        ensureSchemaCollectionExists();
    }

	/**
	 * Starts the recursive cleanup from the main definition with an empty visited set.
	 */
	private void removeServicesAndBindings() {
		removeServicesAndBindings(this.definition, new HashSet());
	}

	/**
	 * Removes every service, binding and top-level extensibility element from a definition and
	 * from every definition it imports, recursively. The visited set stops import cycles and
	 * prevents a definition that is imported twice from being processed twice.
	 */
	private void removeServicesAndBindings(Definition definition, Set<Definition> visited) {
		if (visited.contains(definition)) {
			return;
		}
		visited.add(definition);

		// Remove existing services
		List<Service> services = new ArrayList<Service>(definition.getServices().values());
		// Iterates over a copied list, because removing entries from the definition's own map
		// while iterating it could throw ConcurrentModificationException.
		for (Service service : services) {
			definition.removeService(service.getQName());
		}

		// Remove existing bindings
		List<Binding> bindings = new ArrayList<Binding>(definition.getBindings().values());
		for (Binding binding : bindings) {
			definition.removeBinding(binding.getQName());
		}

		// Visit imports recursively
		for (Collection<Import> wsdlImports : ((Map<String, Collection<Import>>) definition.getImports()).values()) {
			for (Import wsdlImport : wsdlImports) {
				if (wsdlImport.getDefinition() != null) {
					removeServicesAndBindings(wsdlImport.getDefinition(), visited);
				}
			}
		}

		// Remove existing policy references
		definition.getExtensibilityElements().clear();
	}

	/**
	 * Puts the service into the definition that owns the port binding's target namespace. That is
	 * the main definition when the namespaces match, and otherwise an existing or newly created
	 * import.
	 */
	private void createService() throws Exception {
    	Definition definition = getOrCreateDefinition(this.portBinding.getTargetNamespace());
		this.service = definition.createService();
		// Set the qname
		QName serviceName = new QName(this.portBinding.getTargetNamespace(), this.portBinding.getServiceName());
		this.service.setQName(serviceName);
		// Adds a prefix for the service namespace only if the definition has none for it.
		ensureNamespaceMapping(definition, serviceName);
		definition.addService(this.service);
	}

	private void createPort() throws Exception {
		// Created through the main definition even when the service lives in an imported one; it
		// needs createBinding and createService to have run first.
		this.port = this.definition.createPort();
		this.port.setName(this.portBinding.getPortName());
		this.port.setBinding(this.binding);
		this.service.addPort(this.port);
		addSOAPBindingElements(this.port, this.portBinding);
	}

	/**
	 * Collects every source location so the location generators treat them as taken.
	 */
	protected void readExistingSourceURIs(List<DefinitionSetSource> definitionSetSources) {
        for (DefinitionSetSource definitionSetSource : definitionSetSources) {
            this.existingSourceURIs.add(definitionSetSource.getLocation());
        }
    }

    /**
     * Make sure that a schema collection is available, creating an empty one
     * when the WSDL model has none.
     */
    private void ensureSchemaCollectionExists() {
        // Initialize schema.
        this.schemaCollection = this.wsdlModel.getSchema();
        if (this.schemaCollection == null) {
            // There is no schema installed, so we're creating a new one.
            this.schemaCollection = new XmlSchemaCollection();
            // Create `xs` prefix mapping to our new schema collection.
            NamespaceMap namespaceMap = new NamespaceMap();
            // The new collection gets only the xs prefix; each schema created later gets its own
            // map in getOrCreateXmlSchema.
            namespaceMap.add("xs", "http://www.w3.org/2001/XMLSchema");
            this.schemaCollection.setNamespaceContext(namespaceMap);
            // Set the new schema collection back into WSDL model.
            this.wsdlModel.setSchema(this.schemaCollection);
        }
    }

    /**
     * Attaches policy elements to the main definition: the port policy first, then for each
     * operation its own policy and those of its input and output messages. Blank names are
     * skipped, and so are names already attached in this call.
     */
    private void createPolicyImport() throws Exception{
	    if(!this.hasPolicyReference){
	        return;
	    }

	    // A fresh set on every call, so duplicates are only suppressed within one generated WSDL.
	    importedPolicyFiles = new HashSet<String>();

        createPortPolicyImport();
        for(SOAPOperationBinding operationBinding : this.portBinding.getOperationBindings()){
            createOperationPolicyImport(operationBinding);
            createMessagePolicyImport(operationBinding.getInputBinding());
            createMessagePolicyImport(operationBinding.getOutputBinding());
        }
    }

    /**
     * Adds the port-level policy without checking the set, since it is always the first policy of
     * the call.
     */
    private void createPortPolicyImport() throws Exception{
        if(this.portBinding.getPolicyName() == null || "".equals(this.portBinding.getPolicyName())){
            return;
        }

        String policyName = this.portBinding.getPolicyName();
        importedPolicyFiles.add(policyName);

        // PolicyManager supplies the policy as a WSDL extensibility element, which is added at
        // definition level rather than on the binding.
        ExtensibilityElement refDef = PolicyManager.getInstance().getPolicyAsExtElement(policyName);
        this.definition.addExtensibilityElement(refDef);
    }

    /**
     * Like the port case, but a name already attached is skipped; operation policies also go on
     * the main definition, not on the binding operation.
     */
    private void createOperationPolicyImport(SOAPOperationBinding operationBinding) throws Exception{
        if(operationBinding.getPolicyName() == null || "".equals(operationBinding.getPolicyName())){
            return;
        }

        String policyName = operationBinding.getPolicyName();

        if(importedPolicyFiles.contains(policyName)){
            return;
        }

        importedPolicyFiles.add(policyName);

        ExtensibilityElement refDef = PolicyManager.getInstance().getPolicyAsExtElement(policyName);
        this.definition.addExtensibilityElement(refDef);
    }

    /**
     * Called for both the input and output bindings of each operation; the message binding must be
     * non-null, since getPolicyName is called on it directly.
     */
    private void createMessagePolicyImport(SOAPMessageBinding messageBinding) throws Exception{
        if(messageBinding.getPolicyName() == null || "".equals(messageBinding.getPolicyName())){
            return;
        }
        String policyName = messageBinding.getPolicyName();

        if(importedPolicyFiles.contains(policyName)){
            return;
        }

        importedPolicyFiles.add(policyName);

        ExtensibilityElement refDef = PolicyManager.getInstance().getPolicyAsExtElement(policyName);
        this.definition.addExtensibilityElement(refDef);
    }

    /**
     * Gives the QName's namespace a prefix in the definition unless some prefix already maps to
     * it. The QName's own prefix is used when it is free; otherwise the first unused prefix of
     * ns1, ns2 and so on is chosen. Example: with ns1 taken and an empty QName prefix, the loop
     * tries ns1, then ns2, and maps ns2.
     */
    private void ensureNamespaceMapping(Definition definition, QName qname) {
		if (!definition.getNamespaces().values().contains(qname.getNamespaceURI())) {
			String prefix = qname.getPrefix();
			// A non-empty prefix that is already bound also falls back to a generated one, so an
			// existing mapping is never overwritten.
			if (prefix == null || prefix.equals("") || (prefix.length() > 0 && definition.getNamespace(prefix) != null)) {
				int prefixNum = 1;
				prefix = "ns" + prefixNum;
				while (definition.getNamespace(prefix) != null) {
					prefix = "ns" + (++prefixNum);
				}
			}
			definition.addNamespace(prefix, qname.getNamespaceURI());
		}
	}

	/**
	 * Adds an nsN prefix for the namespace to the schema's own namespace map when that map has
	 * none for it. The empty namespace needs no prefix, and contexts that are not a NamespaceMap
	 * are left unchanged. Example: a map holding xs, tns and ns1 gets ns2 for the new namespace.
	 */
	private void ensureNamespaceMapping(XmlSchema schema, String namespaceURI) {
        if ("".equals(namespaceURI)) {
            return;
        }

        // A collection without a context gets an empty NamespaceMap, which also makes the
        // instanceof test below succeed.
        if (this.schemaCollection.getNamespaceContext() == null) {
            this.schemaCollection.setNamespaceContext(new NamespaceMap());
        }
        if (this.schemaCollection.getNamespaceContext() instanceof NamespaceMap) {
            NamespacePrefixList nsContext = schema.getNamespaceContext();
            if (nsContext instanceof NamespaceMap) {
                NamespaceMap namespaceMap = (NamespaceMap) nsContext;
                String prefix = nsContext.getPrefix(namespaceURI);
                if (prefix == null) {
                    int prefixNum = 1;
                    prefix = "ns" + prefixNum;
                    while (namespaceMap.getNamespaceURI(prefix) != null) {
                        prefix = "ns" + (++prefixNum);
                    }
                    namespaceMap.add(prefix, namespaceURI);
                }
            }
        }
    }

    /**
     * Builds the binding in the definition for the binding name's namespace, for the port type
     * named by the port binding. It then creates one binding operation for each operation link
     * that has a target, in name order.
     */
    private void createBinding() throws Exception {
    	Definition definition = getOrCreateDefinition(this.portBinding.getBindingName().getNamespaceURI());
		this.binding = definition.createBinding();
		// The port type is looked up only in the main definition, which is where createWSDLModel
		// adds it.
		this.portType = this.definition.getPortType(this.portBinding.getPortTypeName());
		ensureNamespaceMapping(definition, this.portType.getQName());
		this.binding.setPortType(this.portType);
		this.binding.setQName(this.portBinding.getBindingName());
		ensureNamespaceMapping(definition, this.binding.getQName());
		// Marks the binding as defined in this document rather than only referenced.
		this.binding.setUndefined(false);
		definition.addBinding(this.binding);

		// Add SOAP extension elements into <wsdl:binding> entries.
		addSOAPBindingElements(this.binding, this.portBinding);

		// Add <wsdl:operation> entries.
		List<Link> operations = this.compositeService.getOperations();
		// Sorting by name gives the binding operations the same order on every call.
		Collections.sort(operations, new MetadataNameComparator());
		for (Link link : operations) {
		    // Links without a target are skipped here; configureBindingOperation checks the same
		    // condition and returns early.
		    if (link.getTarget() == null) {
		        continue;
		    }
			SOAPOperationBinding operationBinding = this.portBinding.getOperationBinding(link.getName());
			BindingOperation bindingOperation = definition.createBindingOperation();
			bindingOperation.setName(link.getName());
			// configureBindingOperation adds the operation to this.binding only when a signature
			// is found, but the subclass hook below runs either way.
			configureBindingOperation(bindingOperation, operationBinding, link);
			addSOAPBindingElements(bindingOperation, operationBinding);
		}
	}

    /**
     * Generates a WSDL from scratch. The main definition takes its target namespace and tns prefix
     * from the port binding and gets an empty schema collection and one port type. Each operation
     * link with impact level zero then gets an operation with its messages and schema elements.
     */
    private void createWSDLModel() throws Exception {
    	this.wsdlModel = new WSDLModel<XmlSchemaCollection>();
        // Create WSDL definition.
    	WSDLFactory factory = WSDLFactory.newInstance();
        this.definition = factory.newDefinition();
        this.definition.setExtensionRegistry(WSDLExtensionRegistryFactory.newExtensionRegistry());
        this.definition.setTargetNamespace(this.portBinding.getTargetNamespace());
        this.definition.addNamespace("tns", this.portBinding.getTargetNamespace());
        // Base URI is the primary ?wsdl URL; the WSDL location mapper maps this URI back to the
        // same URL.
        this.definition.setDocumentBaseURI(this.baseURL + "?wsdl");
        this.definition.addNamespace("xs", "http://www.w3.org/2001/XMLSchema");
        wsdlModel.setDefinition(definition);

        // Must run before any operation is created, because createOperation adds schemas to this
        // collection.
        ensureSchemaCollectionExists();

        // Create port type.
        PortType portType = definition.createPortType();
        portType.setQName(portBinding.getPortTypeName());
        ensureNamespaceMapping(definition, portType.getQName());
        portType.setUndefined(false);
        definition.addPortType(portType);

        // Add <wsdl:operation> entries.
        List<Link> operations = compositeService.getOperations();
        Collections.sort(operations, new MetadataNameComparator());
        for (Link link : operations) {
            // Operations with a non-zero impact level get no port type operation, no messages and
            // no schema elements.
            if (link.getImpactLevel() != 0) {
                continue;
            }
            Operation operation = definition.createOperation();
            operation.setName(link.getName());
            operation.setUndefined(false);
            SOAPOperationBinding operationBinding = portBinding.getOperationBinding(link.getName());
            // createOperation adds the operation to the port type only when the link's target
            // yields a signature.
            createOperation(operation, portType, operationBinding, link);
        }
    }

    /**
     * Fills a binding operation with an input, an output and one fault per FAULT-located output
     * parameter binding, then adds it to this.binding. It returns without adding anything when the
     * link has no target or when the target is neither a Procedure nor a Table and so has no
     * signature.
     */
    private void configureBindingOperation(BindingOperation bindingOperation, SOAPOperationBinding operationBinding, Link link) throws Exception {

        Resource target = link.getTarget();
        if (target == null) {
        	if (logger.isDebug()) {
        		logger.debug("Skipping configuration of binding operation for " + operationBinding.getResourceName() + " because the target resource is null");
        	}
            return;
        }
        RecordDataType params = getSignatureDataType(target);
        if (params == null) {
        	if (logger.isDebug()) {
        		logger.debug("Skipping configuration of binding operation for " + operationBinding.getResourceName() + " because the signature data type is null");
        	}
        	return;
        }
        RecordDataType inputParams = params.getInputType();
        RecordDataType outputParams = params.getOutputType();
        // Create <wsdl:input>
        BindingInput bindingInput = definition.createBindingInput();
        // The subclass adds the SOAP elements for the input record of the signature.
        addSOAPBindingElements(bindingInput, inputParams, operationBinding);
        bindingOperation.setBindingInput(bindingInput);

        // Create <wsdl:output>
        BindingOutput bindingOutput = definition.createBindingOutput();
        addSOAPBindingElements(bindingOutput, outputParams, operationBinding);
        bindingOperation.setBindingOutput(bindingOutput);

        // Create <wsdl:fault> entries.
        for (SOAPParameterBinding parameterBinding : operationBinding.getParameterBindings(SOAPBindingLocation.FAULT, outputParams, WSParameterDirection.OUTPUT)) {
            // Fault names come from the same parameter bindings that createFaultMessages uses,
            // which keeps binding faults and port type faults matched by name.
            BindingFault bindingFault = definition.createBindingFault();
            bindingFault.setName(parameterBinding.getFaultName());
            addSOAPBindingElements(bindingFault, parameterBinding);
            bindingOperation.addBindingFault(bindingFault);
        }
        this.binding.addBindingOperation(bindingOperation);
    }

    /**
     * Creates a defined message in the given definition and registers its namespace prefix. It
     * does not check for an existing message of that name, so callers that may repeat a name look
     * it up first, as createHeaderMessages does.
     */
    private Message createMessage(Definition definition, QName name) {
        Message message = definition.createMessage();
        message.setUndefined(false);
        message.setQName(name);
        ensureNamespaceMapping(definition, message.getQName());
        definition.addMessage(message);
        return message;
    }

    /**
     * Builds a port type operation: input and output messages in the configured parameter style,
     * then fault messages, then header parts. The operation is added to the port type last. A
     * missing target or signature leaves the operation out entirely.
     */
    private void createOperation(Operation operation, PortType portType, SOAPOperationBinding operationBinding, Link link) throws Exception {

        Metadata target = link.getTarget();
        if (target == null) return;
        RecordDataType params = getSignatureDataType(target);
        if (params == null) return;
        RecordDataType inputParams = params.getInputType();
        RecordDataType outputParams = params.getOutputType();

        // Create <wsdl:input>
        Input input = definition.createInput();
        // createMessage returns null for a parameter style that is neither BARE nor WRAPPED, which
        // leaves the input without a message.
        input.setMessage(createMessage(inputParams, operationBinding, operationBinding.getInputBinding(), WSParameterDirection.INPUT));
        operation.setInput(input);

        // Create <wsdl:output>
        Output output = definition.createOutput();
        output.setMessage(createMessage(outputParams, operationBinding, operationBinding.getOutputBinding(), WSParameterDirection.OUTPUT));
        operation.setOutput(output);

        // Create <wsdl:fault> messages.
        createFaultMessages(outputParams, operationBinding, operation);

        // Create SOAP header parts for <wsdl:input>.
        createHeaderMessages(operationBinding, inputParams, SOAPBindingLocation.HEADER, WSParameterDirection.INPUT);

        // Create SOAP header parts for <wsdl:output>.
        createHeaderMessages(operationBinding, outputParams, SOAPBindingLocation.HEADER, WSParameterDirection.OUTPUT);

        // Create SOAP header parts for <wsdl:fault>.
        createHeaderMessages(operationBinding, outputParams, SOAPBindingLocation.HEADERFAULT, WSParameterDirection.OUTPUT);

        // Added only after all messages and schema elements were created without error.
        portType.addOperation(operation);
    }

    /**
     * Procedures provide their own signature and tables get a synthesized one; any other target
     * yields null, which makes both callers skip the operation.
     */
    private RecordDataType getSignatureDataType(Metadata target) {

        RecordDataType params = null;
        if (target instanceof Procedure) {
            params = ((Procedure) target).getSignatureDataType();
        } else if (target instanceof Table) {
        	params = makeTableSignatureType((Table)target);
        }

        return params;
    }


    /*
	 * Makes the signature of the table for use in WSDL generation.
	 */
	private RecordDataType makeTableSignatureType(Table target) {

		Table table = target;
		// Two elements filled in place: element 0 named input with the JDBC null type, and element
		// 1 named output holding the table's row type, each with its own direction code.
		RecordDataType params = DataTypeFactory.createTableDataType(table.getName());
		params.setNumElements(2);
		// Set the input type
		RecordElement input = params.getElement(0);
		input.setName("input") ;
		input.setDataType(JdbcDataTypes.NULL);
		input.setDirection(1);
		// Set the output type
		RecordElement output = params.getElement(1);
		output.setName("output") ;
		output.setDataType(table.getTableDataType());
		output.setDirection(4);
		return params;
	}

	private Definition getOrCreateDefinition(String namespace) throws Exception {
		// Resolves the definition that owns a namespace. It returns the main definition when the
		// target namespaces match, with null matching null. Otherwise it returns the first
		// imported definition loaded for that namespace, or else a new definition that the main
		// one imports.
		if (namespace == null ? this.definition.getTargetNamespace() == null : namespace.equals(this.definition.getTargetNamespace())) {
			return this.definition;
		}

		// Reuse a definition already imported for this namespace.
		Collection<Import> imports = this.definition.getImports(namespace);
		if (imports != null) {
			for (Import wsdlImport : imports) {
				if (wsdlImport.getDefinition() != null) {
					return wsdlImport.getDefinition();
				}
			}
		}

		// Create new WSDL definition since one doesn't exist.
		Definition newDefinition = WSDLFactory.newInstance().newDefinition();
		// A null or empty namespace leaves the new definition without a target namespace or tns
		// prefix.
		if (namespace != null && namespace.length() > 0) {
			newDefinition.setTargetNamespace(namespace);
			newDefinition.addNamespace("tns", namespace);
		}
		// The base URI also serves as the import location in addWSDLImport, so it must be set
		// before the import is created.
		newDefinition.setDocumentBaseURI(generateSecondaryWSDLLocationURL());
		newDefinition.setExtensionRegistry(WSDLExtensionRegistryFactory.newExtensionRegistry());
		return addWSDLImport(namespace, newDefinition);
	}

	/**
	 * Registers the definition as an import of the main definition, using its base URI as the
	 * location, and returns it so getOrCreateDefinition can hand it straight back.
	 */
	private Definition addWSDLImport(String namespace, Definition newDefinition) {
		Import wsdlImport = this.definition.createImport();
		wsdlImport.setNamespaceURI(namespace);
		wsdlImport.setDefinition(newDefinition);
		wsdlImport.setLocationURI(newDefinition.getDocumentBaseURI());
		this.definition.addImport(wsdlImport);
		return newDefinition;
	}

	/**
	 * Reuses a schema for the namespace only when its source URI is null or contains ?xsd=;
	 * schemas whose location lacks ?xsd= are never extended. Otherwise it creates a schema at the
	 * next ?xsd=N location with qualified elements and unqualified attributes, registers it in the
	 * collection and imports it into the main WSDL's types.
	 */
	private XmlSchema getOrCreateXmlSchema(String namespace) throws Exception {
		// See if a schema for this namespace has been created for this
		// portBinding.
		XmlSchema[] schemas = this.schemaCollection.getXmlSchemas();
		for (int i = 0; i < schemas.length; i++) {
			if ((schemas[i].getSourceURI() == null || schemas[i].getSourceURI().indexOf("?xsd=") >= 0) && schemas[i].getTargetNamespace().equals(namespace)) {
				return schemas[i];
			}
		}

		// Create a new schema.
		XmlSchema schema = null;

		if (schema == null) {
			String systemId = generateSecondarySchemaLocationURL();
			schema = new XmlSchema(namespace, systemId, this.schemaCollection);
			schema.setAttributeFormDefault(new XmlSchemaForm("unqualified"));
			schema.setElementFormDefault(new XmlSchemaForm("qualified"));
			schema.setSourceURI(systemId);

			NamespaceMap namespaceMap = new NamespaceMap();
			namespaceMap.add("xs", "http://www.w3.org/2001/XMLSchema");
			namespaceMap.add("tns", namespace);

			// With MTOM on, each new schema imports the xmlmime namespace that getOrCreateMimeType
			// refers to; the import carries only a namespace, with no location or resolved schema.
			if (this.portBinding.isEnableMTOM()) {
				XmlSchemaImport mimeSchemaImport = new XmlSchemaImport();
				mimeSchemaImport.setNamespace("http://www.w3.org/2005/05/xmlmime");
				// Goes into includes, which ensureSchemaImport scans, and into items, the schema's
				// ordered content.
				schema.getIncludes().add(mimeSchemaImport);
				schema.getItems().add(mimeSchemaImport);
				namespaceMap.add("mime", "http://www.w3.org/2005/05/xmlmime");
			}
			schema.setNamespaceContext(namespaceMap);
			// Registering under the namespace lets the collection resolve that namespace to the
			// new schema.
			this.schemaCollection.getKnownNamespaceMap().put(namespace, schema);

			// The import always goes into the main definition's types, even when the message using
			// the schema lives in an imported definition.
			addSchemaImport(this.definition, schema);
		}
		return schema;
	}

	/**
	 * Next number tried for ?wsdl=N locations, shared by getOrCreateDefinition and the WSDL
	 * location mapper and never reset between calls.
	 */
	private int wsdlCounter = 1;

	private String generateSecondaryWSDLLocationURL() {
	    if (this.wsdlCounter++ == 0) {
	        return this.baseURL + "?wsdl";
	    }
		// Find the <import location> that's not taken.
		String locationURI;
		do {
			// Searches upward for a location not in existingSourceURIs. Example: if the loop
			// starts at 3 and ?wsdl=3 is taken, it returns ?wsdl=4 and leaves the counter at 5.
			locationURI = this.baseURL + "?wsdl=" + this.wsdlCounter++;
		} while (this.existingSourceURIs.contains(locationURI));
		this.existingSourceURIs.add(locationURI);

		return locationURI;
	}

	/**
	 * Next N tried for ?xsd=N locations; it starts at 0 and, like wsdlCounter, keeps counting
	 * across calls.
	 */
	private int schemaCounter = 0;

	/**
	 * Method to generate the locationURL for an imported secondary schema
	 * file.
	 *
	 * @return locationURI
	 */
	private String generateSecondarySchemaLocationURL() {
		// Find the <import location> that's not taken.
		String locationURI;
		// Example: with ?xsd=0 taken by a contract source and the counter at 0, the loop tries 0
		// and then 1, returns ?xsd=1 and leaves the counter at 2.
		do {
			// Generate another possible location for the schema.
			locationURI = this.baseURL + "?xsd=" + this.schemaCounter++;
		} while (this.existingSourceURIs.contains(locationURI));

		// Add the newly generated schema location.
		this.existingSourceURIs.add(locationURI);

		return locationURI;
	}

	/**
	 * Makes the definition's types section import the schema's namespace from the schema's source
	 * URI, creating the types section if it is absent. It returns early when any existing
	 * xs:schema element already imports that namespace, whatever the location; otherwise it
	 * appends a new xs:schema element that holds only this import.
	 */
	private void addSchemaImport(Definition definition, XmlSchema schema) throws WSDLException {

		Types types = definition.getTypes();
		if (types == null) {
			types = definition.createTypes();
			definition.setTypes(types);
		}
		ensureNamespaceMapping(definition, SchemaConstants.QNAME_SCHEMA);

		Schema wsdlSchema = null;

		List<ExtensibilityElement> extensibilityElements = types.getExtensibilityElements();
		for (Iterator<ExtensibilityElement> extensibilityElementIterator = extensibilityElements.iterator(); extensibilityElementIterator.hasNext();) {
			ExtensibilityElement extensibilityElement = extensibilityElementIterator.next();

			if (extensibilityElement instanceof Schema) {
				wsdlSchema = (Schema) extensibilityElement;

				// Without a namespace or source URI the duplicate check is skipped and a new
				// import element is always added.
				if (schema != null && schema.getTargetNamespace() != null && schema.getSourceURI() != null) {
					// Look up to see if this schema is imported alreay
					@SuppressWarnings("unchecked")
					HashMap<String, Vector<SchemaImport>> wsdlSchemaImports = (HashMap<String, Vector<SchemaImport>>) wsdlSchema.getImports();

					if (wsdlSchemaImports != null && wsdlSchemaImports.get(schema.getTargetNamespace()) != null && wsdlSchemaImports.get(schema.getTargetNamespace()).size() > 0) {
						SchemaImport schemaImport = wsdlSchemaImports.get(schema.getTargetNamespace()).get(0);
						if (schemaImport != null) {
							// the schema import is already there
							// don't need to add it again
							return;
						}
					}

				}
			}
		}

		// The extension registry creates the registered Schema implementation for the types
		// element, hence the cast.
		wsdlSchema = (Schema) definition.getExtensionRegistry().createExtension(Types.class, SchemaConstants.QNAME_SCHEMA);
		SchemaImport wsdlSchemaImport = wsdlSchema.createImport();
		wsdlSchemaImport.setNamespaceURI(schema.getTargetNamespace());
		wsdlSchemaImport.setReferencedSchema(wsdlSchema);
		wsdlSchemaImport.setSchemaLocationURI(schema.getSourceURI());
		wsdlSchema.addImport(wsdlSchemaImport);
		types.addExtensibilityElement(wsdlSchema);
	}

	/**
	 * Adds a global element in the schema's target namespace. A name already declared in that
	 * schema throws IllegalStateException, so two bindings that map to one element name make the
	 * whole generation fail.
	 */
	private XmlSchemaElement createTopLevelElement(XmlSchema schema, String name) {
		XmlSchemaElement element = schema.getElementByName(name);
		if (element != null) {
			throw new IllegalStateException("Redefinition of element " + name + " in schema " + schema.getTargetNamespace());
		}
		element = new XmlSchemaElement();
		element.setName(name);
		element.setQName(new QName(schema.getTargetNamespace(), name));
		// Stored in the element table, which getElementByName and findSchemaByQName query, and in
		// items, the schema's ordered content.
		schema.getElements().add(element.getQName(), element);
		schema.getItems().add(element);
		return element;
	}

    private XmlSchemaComplexType createTopLevelComplexType(QName name) throws Exception {
        // Resolves, or creates, the schema for the type's namespace before adding the type.
        XmlSchema schema = getOrCreateXmlSchema(name.getNamespaceURI());
        return createTopLevelComplexType(schema, name.getLocalPart());
    }

    /**
     * Same duplicate rule as for elements: a second type with the same name in one schema throws
     * IllegalStateException.
     */
    private XmlSchemaComplexType createTopLevelComplexType(XmlSchema schema, String name) {
        XmlSchemaType type = schema.getTypeByName(name);
        if (type != null) {
            throw new IllegalStateException("Redefinition of type " + name + " in schema " + schema.getTargetNamespace());
        }
        XmlSchemaComplexType complexType = new XmlSchemaComplexType(schema);
        complexType.setName(name);
        schema.addType(complexType);
        schema.getItems().add(complexType);
        return complexType;
    }

    /**
     * Parts always refer to an element rather than a type, and the element's namespace gets a
     * prefix in the definition that owns the message.
     */
    private void addPart(Definition definition, Message message, XmlSchemaElement partElement, String partName) {
		Part part = definition.createPart();
		part.setName(partName);
		part.setElementName(partElement.getQName());
		ensureNamespaceMapping(definition, partElement.getQName());
		message.addPart(part);
	}

    /*
	 * Creates the message for the parameter style of the message binding.
	 * Called by createOperation(...).
	 */
	private Message createMessage(RecordDataType params,
			SOAPOperationBinding operationBinding, SOAPMessageBinding binding, WSParameterDirection direction) throws Exception {
		// BARE takes the first body parameter as the single part, while WRAPPED places all body
		// parameters inside one wrapper element; any other style yields null.
		if (WSParameterStyle.BARE.equals(binding.getParameterStyle())) {
			return createBareStyleMessage(operationBinding, params, direction);
		} else if (WSParameterStyle.WRAPPED.equals(binding.getParameterStyle())) {
			return createWrappedStyleMessage(operationBinding, binding.getWrapper(), params, direction);
		}
		return null;
	}

    // Create <wsdl:message> for each <wsdl:fault> extension.
    private void createFaultMessages(RecordDataType outputParams, SOAPOperationBinding procedureBinding, Operation operation) throws Exception {
        // For each FAULT-located output parameter, creates a message in the definition for the
        // message name's namespace, gives it one element part, and adds a fault of that name to
        // the operation.
        for (SOAPParameterBinding parameterBinding : procedureBinding.getParameterBindings(SOAPBindingLocation.FAULT, outputParams, WSParameterDirection.OUTPUT)) {
            // Get the definition for the message namespace: either the main definition or an imported one
            Definition definition = getOrCreateDefinition(parameterBinding.getMessageName().getNamespaceURI());
            Message message = createMessage(definition, parameterBinding.getMessageName());
            // The binding's parameter name selects the matching element of the output record.
            DataType dataType = outputParams.getElement(parameterBinding.getName()).getDataType();

            XmlSchema partSchema = null;
            XmlSchemaElement partElement = null;

            // An XML data type with component type 0 that names a definition set supplies its own
            // global element as the part; every other type gets a new element named by the
            // parameter binding.
            if (dataType instanceof XmlDataType && ((XmlDataType) dataType).getComponentType() == 0 &&
                    ((XmlDataType) dataType).getReferenceDefinitionSet() != null && !((XmlDataType) dataType).getReferenceDefinitionSet().equals("")) {
                partElement = setDirectParameterContent(definition, dataType);
            } else {
                partSchema = getOrCreateXmlSchema(parameterBinding.getElementName().getNamespaceURI());
                partElement = createTopLevelElement(partSchema, parameterBinding.getElementName().getLocalPart());
                setParameterContent(parameterBinding, partSchema, partElement, dataType);
            }

            addPart(definition, message, partElement, parameterBinding.getPartName());

            Fault fault = definition.createFault();
            fault.setMessage(message);
            fault.setName(parameterBinding.getFaultName());
            operation.addFault(fault);
        }
    }

    // Create <wsdl:message> parts for each SOAP header parts.
    private void createHeaderMessages(SOAPOperationBinding procedureBinding, RecordDataType params, SOAPBindingLocation kind, WSParameterDirection direction) throws Exception {
        // Header messages may be shared: an existing message with the same name is reused, so
        // header parameters with equal message names gather into one message.
        for (SOAPParameterBinding parameterBinding : procedureBinding.getParameterBindings(kind, params, direction)) {
            Definition definition = getOrCreateDefinition(parameterBinding.getMessageName().getNamespaceURI());
            Message message = definition.getMessage(parameterBinding.getMessageName());
            if (message == null) {
                message = createMessage(definition, parameterBinding.getMessageName());
            }

            // A part name that is already present keeps its first definition, and no second
            // element is created for it.
            if (message.getPart(parameterBinding.getPartName()) == null) {
                XmlSchema partSchema = null;
                XmlSchemaElement partElement = null;
                DataType dataType = params.getElement(parameterBinding.getName()).getDataType();
                if (dataType instanceof XmlDataType && ((XmlDataType) dataType).getComponentType() == 0 &&
                        ((XmlDataType) dataType).getReferenceDefinitionSet() != null && !((XmlDataType) dataType).getReferenceDefinitionSet().equals("")) {
                    partElement = setDirectParameterContent(definition, dataType);
                } else {
                    partSchema = getOrCreateXmlSchema(parameterBinding.getElementName().getNamespaceURI());
                    partElement = createTopLevelElement(partSchema, parameterBinding.getElementName().getLocalPart());
                    setParameterContent(parameterBinding, partSchema, partElement, dataType);
                }
                addPart(definition, message, partElement, parameterBinding.getPartName());
            }
        }
    }

    /**
     * Uses the referenced global element itself as the part. It loads the element's definition
     * set, searches the whole collection for the declaring schema and imports that schema into the
     * given definition. If no schema declares the element, the null result makes addSchemaImport
     * throw a NullPointerException.
     */
    private XmlSchemaElement setDirectParameterContent(Definition definition, DataType dataType) throws WSDLException {
        loadDefinitions((XmlDataType) dataType);
        XmlSchema partSchema = findSchemaByQName(null, dataType.getQualifiedName(), true);
        addSchemaImport(definition, partSchema);
        return partSchema.getElementByName(dataType.getQualifiedName());
    }

    private XmlSchemaType getOrCreatePrimitiveType(SOAPDataBinding dataBinding, PrimitiveDataType dataType) throws Exception {
        // Maps a primitive base type code to a built-in XSD type from the collection. Two codes go
        // through the binary mapping and one through the clob mapping, one code yields null so the
        // element stays untyped, and unknown codes fall back to anySimpleType.
        switch (dataType.getBaseType()) {
        case 257:
            return getOrCreateBinaryType(dataBinding);
        case 258:
            return getOrCreateBinaryType(dataBinding);
        case 259:
            return this.schemaCollection.getTypeByQName(Constants.XSD_BOOLEAN);
        case 260:
            return getOrCreateClobType(dataBinding);
        case 261:
            return this.schemaCollection.getTypeByQName(Constants.XSD_DATE);
        case 262:
            return this.schemaCollection.getTypeByQName(Constants.XSD_DATETIME);
        case 263:
            return this.schemaCollection.getTypeByQName(Constants.XSD_DECIMAL);
        case 264:
            return this.schemaCollection.getTypeByQName(Constants.XSD_DOUBLE);
        case 265:
            return this.schemaCollection.getTypeByQName(Constants.XSD_INTEGER);
        case 266:
            return null;
        case 267:
            return this.schemaCollection.getTypeByQName(Constants.XSD_STRING);
        case 268:
            return this.schemaCollection.getTypeByQName(Constants.XSD_TIME);
        case 271:
            return this.schemaCollection.getTypeByQName(Constants.XSD_YEAR);
        case 272:
            return this.schemaCollection.getTypeByQName(Constants.XSD_DAY);
        default:
            return this.schemaCollection.getTypeByQName(Constants.XSD_ANYSIMPLETYPE);
        }
    }

    private XmlSchemaType getOrCreateBinaryType(SOAPDataBinding dataBinding) throws Exception {
        // With MTOM on and a MIME content type on the parameter binding, a generated mime complex
        // type is used; in every other case the result is xs:base64Binary.
        if (this.portBinding.isEnableMTOM() && dataBinding instanceof SOAPParameterBinding) {
            SOAPParameterBinding parameterBinding = (SOAPParameterBinding) dataBinding;
            if (parameterBinding.getMimeContentType() != null) {
                return getOrCreateMimeType(parameterBinding);
            }
        }
        return this.schemaCollection.getTypeByQName(Constants.XSD_BASE64);
    }

    private XmlSchemaType getOrCreateClobType(SOAPDataBinding dataBinding) throws Exception {
        // Same MTOM rule as the binary case, but the fallback is xs:string.
        if (this.portBinding.isEnableMTOM() && dataBinding instanceof SOAPParameterBinding) {
            SOAPParameterBinding parameterBinding = (SOAPParameterBinding) dataBinding;
            if (parameterBinding.getMimeContentType() != null) {
                return getOrCreateMimeType(parameterBinding);
            }
        }
        return this.schemaCollection.getTypeByQName(Constants.XSD_STRING);
    }

    /**
     * Create a schema type for the specified data type.
     */
    private XmlSchemaType getOrCreateType(SOAPDataBinding dataBinding, DataType dataType, XmlSchema usedInSchema) throws Exception {
        // Dispatches on the base type: code 269 is handled as an XML type, and code 4097 with a
        // parameter binding as a cursor record. Everything else is cast to PrimitiveDataType.
        if (dataType.getBaseType() == 269) {
            return getOrCreateXMLType(dataBinding, (XmlDataType) dataType, usedInSchema);
        } else if (dataType.getBaseType() == 4097 && dataBinding instanceof SOAPParameterBinding) {
            return getOrCreateCursorType(((SOAPParameterBinding) dataBinding).getCursorBinding(), (RecordDataType) dataType);
        } else {
            return getOrCreatePrimitiveType(dataBinding, (PrimitiveDataType) dataType);
        }
    }

    /**
     *
     * Create MIME type for base64 or clob type fields.
     *
     */
    private XmlSchemaComplexType getOrCreateMimeType(SOAPParameterBinding parameterBinding) throws Exception {
        // Builds a named complex type whose simple content restricts mime:base64Binary and
        // requires a mime:contentType attribute. The name comes from the binding, so two
        // parameters with the same MIME type name make createTopLevelComplexType throw.
        XmlSchema schema = getOrCreateXmlSchema(parameterBinding.getMimeElementTypeName().getNamespaceURI());
        XmlSchemaComplexType complexType = createTopLevelComplexType(schema, parameterBinding.getMimeElementTypeName().getLocalPart());

        // create the ContentModel of the ComplexType
        XmlSchemaContentModel model = new XmlSchemaSimpleContent();

        // simpleContent>restriction
        XmlSchemaSimpleContentRestriction content = new XmlSchemaSimpleContentRestriction();

        // Depends on the namespace-only xmlmime import that getOrCreateXmlSchema adds to new
        // schemas when MTOM is on.
        content.setBaseTypeName(new QName("http://www.w3.org/2005/05/xmlmime", "base64Binary", "mime"));

        // create attribute, of the form
        /*
         * <xsd:attribute ref="mime:contentType" use="required" />
         */
        XmlSchemaAttribute attribute = new XmlSchemaAttribute();
        attribute.setRefName(new QName("http://www.w3.org/2005/05/xmlmime", "contentType", "mime"));
        attribute.setUse(new XmlSchemaUse("required"));
        content.getAttributes().add(attribute);
        model.setContent(content);
        // add content to the complexType
        complexType.setContentModel(model);
        return complexType;
    }

    /**
     * Use the xml element referenced by the data type.
     */
    private XmlSchemaElement getOrCreateXMLElement(SOAPDataBinding dataBinding, XmlDataType dataType, XmlSchema usedInSchema) {
        // Loads the referenced definitions, then makes usedInSchema import the schema that
        // declares the element; the element must exist, since getQName is called on the lookup
        // result.
        loadDefinitions(dataType);
        XmlSchemaElement element = this.schemaCollection.getElementByQName(dataType.getQualifiedName());
        ensureSchemaImport(usedInSchema, element.getQName(), true);
        return element;
    }

    private XmlSchemaType getOrCreateXMLType(SOAPDataBinding dataBinding, XmlDataType dataType, XmlSchema usedInSchema) {
        // load referenced definitions to schema collection.
        loadDefinitions(dataType);
        XmlSchemaType type = this.schemaCollection.getTypeByQName(dataType.getQualifiedName());
        // An unresolved type name falls back to xs:anyType instead of failing, and no import is
        // added for it.
        if (type == null) {
            // Using anyType for xml with unimported type.
            type = this.schemaCollection.getTypeByQName(Constants.XSD_ANYTYPE);
        } else {
            ensureSchemaImport(usedInSchema, type.getQName(), false);
        }
        return type;
    }


    /**
     * Definition set paths already read into the current collection. getMetadata clears it, and a
     * path is added only after a successful read, so a set that failed to parse is tried again on
     * each reference.
     */
    private HashSet<Path> includedDefinitionSets = new HashSet<Path>();

    /**
     * Load the definition set referenced by an xml data type into the current schema collection.
     */
    private void loadDefinitions(XmlDataType dataType) {
        // Reads the referenced definition set into this.schemaCollection at most once per call.
        // Subtype -123 sources go through SchemaModelReader and subtype -124 sources through
        // WSDLModelReader. Other subtypes, a missing resource or a parse error add nothing, and
        // errors are only logged, so later lookups find no match.
        if (dataType.getReferenceDefinitionSet() != null) {
            Path defSetPath = new Path(dataType.getReferenceDefinitionSet());
            if (!this.includedDefinitionSets.contains(defSetPath)) {
                // load definition sets
                DefinitionSet defSet = (DefinitionSet) this.compositeService.getConnection().getResource(defSetPath, (short) 10);
                if (defSet != null) {
                    List<DefinitionSetSource> sources = defSet.getDefinitionSetSources();
                    try {
                        if (defSet.getSubType() == -123) {
                            new SchemaModelReader().readInto(sources, this.schemaCollection);
                            this.includedDefinitionSets.add(defSetPath);
                        }

                        if (defSet.getSubType() == -124) {
                            WSDLModelReader.readInto(sources, this.schemaCollection);
                            this.includedDefinitionSets.add(defSetPath);
                        }

                    } catch (Exception e) {
                        // ignore.
                        logger.log("Error parsing definitions from " + defSetPath.toString(), e);
                    }
                }
            }
        }
    }

    /**
     * Lets currentSchema refer to qName. It does nothing when an existing include or import
     * already resolves to a schema in that namespace. Otherwise it adds an include for its own
     * namespace or an import for another namespace, located at the declaring schema's source URI,
     * plus a prefix for it.
     */
    private void ensureSchemaImport(XmlSchema currentSchema, QName qName, boolean isElem) {
        if (qName == null){
            return;
        }

        // Only entries with a resolved schema count, so the namespace-only xmlmime import never
        // satisfies this check.
        for (int i = 0; i < currentSchema.getIncludes().getCount(); i++) {
            XmlSchemaExternal ext = (XmlSchemaExternal) currentSchema.getIncludes().getItem(i);
            if (ext.getSchema() != null && qName.getNamespaceURI().equals(ext.getSchema().getTargetNamespace())) {
                return;
            }
        }
        // Add an <xsd:include> or <xsd:import>
        XmlSchemaExternal schemaExternal = null;
        XmlSchemaObject object;
        // Example: a current schema with namespace urn:a and a qName in urn:b gets an xs:import
        // for urn:b, while a qName in urn:a gets an xs:include.
        if (qName.getNamespaceURI().equals(currentSchema.getTargetNamespace())) {
            object = new XmlSchemaInclude();
        } else {
            object = new XmlSchemaImport();
            ((XmlSchemaImport) object).setNamespace(qName.getNamespaceURI());
        }

        // The search excludes currentSchema, so a name declared only there finds nothing and no
        // include or import is added.
        XmlSchema importedSchema = findSchemaByQName(currentSchema, qName, isElem);
        if (importedSchema != null) {
            // set the location of the imported schema
            ((XmlSchemaExternal) object).setSchema(importedSchema);
            ((XmlSchemaExternal) object).setSchemaLocation(importedSchema.getSourceURI());
            currentSchema.getIncludes().add(object);
            currentSchema.getItems().add(object);
            ensureNamespaceMapping(currentSchema, qName.getNamespaceURI());
        }
    }

    /**
     * Finds a schema other than currentSchema that declares the given element or type.
     */
    private XmlSchema findSchemaByQName(XmlSchema currentSchema, QName qName, boolean isElement) {
        for (XmlSchema schema : this.schemaCollection.getXmlSchemas()) {
            // An identity test, so passing null as currentSchema searches every schema, as
            // setDirectParameterContent does.
            if(currentSchema != schema){
                if (isElement) {
                    @SuppressWarnings("unchecked")
                    XmlSchemaObjectTable elems = schema.getElements();
                    if (elems.contains(qName))
                        return schema;
                } else {
                    @SuppressWarnings("unchecked")
                    XmlSchemaObjectTable types = schema.getSchemaTypes();
                    if (types.contains(qName))
                        return schema;
                }
            }

        }
        return null;
    }

    /**
     * Finds a schema with the given target namespace in the schema collection.
     */
    private XmlSchema findSchemaForNamespace(String importNamespace) {
        // Returns the first matching schema in collection order; a schema without a target
        // namespace never matches, because equals(null) is false.
        for (XmlSchema schema : this.schemaCollection.getXmlSchemas()) {
            if (importNamespace.equals(schema.getTargetNamespace()))
                return schema;
        }
        return null;
    }

    /**
     * Builds two named complex types. The cursor type holds an optional, unbounded sequence of row
     * elements, and the row type holds one element per record column. Each column is typed through
     * its own column binding and is made nillable when the record marks it nullable; either type
     * name, if already defined, throws IllegalStateException.
     */
    private XmlSchemaComplexType getOrCreateCursorType(SOAPCursorBinding cursorBinding, RecordDataType cursorDataType) throws Exception {
        // Create cursor type.
        XmlSchema cursorSchema = getOrCreateXmlSchema(cursorBinding.getCursorTypeName().getNamespaceURI());
        XmlSchemaComplexType cursorType = createTopLevelComplexType(cursorSchema, cursorBinding.getCursorTypeName().getLocalPart());
        XmlSchemaSequence cursorSequence = new XmlSchemaSequence();
        cursorType.setParticle(cursorSequence);

        // Create row type.
        XmlSchema rowSchema = getOrCreateXmlSchema(cursorBinding.getRowElementTypeName().getNamespaceURI());
        XmlSchemaComplexType rowType = createTopLevelComplexType(rowSchema, cursorBinding.getRowElementTypeName().getLocalPart());
        XmlSchemaSequence rowSequence = new XmlSchemaSequence();
        rowType.setParticle(rowSequence);

        // Create row element within cursor type.
        XmlSchemaElement rowElement = new XmlSchemaElement();
        rowElement.setName(cursorBinding.getRowElementName());
        rowElement.setSchemaTypeName(rowType.getQName());
        // minOccurs 0 with maxOccurs Long.MAX_VALUE, which the schema library treats as unbounded,
        // lets a cursor carry zero or any number of rows.
        rowElement.setMinOccurs(0);
        rowElement.setMaxOccurs(Long.MAX_VALUE);
        cursorSequence.getItems().add(rowElement);

        // Create a column element for each <wsdl:column>.
        for (RecordElement recordElement : cursorDataType) {
            // Every record column needs a column binding, and the local part of the binding's
            // element name names the column element.
            SOAPDataBinding columnBinding = (SOAPDataBinding) cursorBinding.getColumnBinding(recordElement.getName());
            XmlSchemaElement paramElement = new XmlSchemaElement();
            paramElement.setName(columnBinding.getElementName().getLocalPart());
            // Columns are cast to PrimitiveDataType, so a column of any other data type class
            // throws ClassCastException here.
            DataType dataType = (PrimitiveDataType) recordElement.getDataType();
            if (dataType != null) {
                // rowSchema is passed as the using schema, so any import a column type needs is
                // added to the row type's schema.
                XmlSchemaType paramType = getOrCreateType(columnBinding, dataType, rowSchema);
                if (paramType != null) {
                    paramElement.setSchemaTypeName(paramType.getQName());
                }
            }
            if (recordElement.isNullable() == 1) {
                paramElement.setNillable(true);
            }
            rowSequence.getItems().add(paramElement);
        }
        return cursorType;
    }

    /**
     * Creates Web service message for bare parameter style.
     */
    private Message createBareStyleMessage(SOAPOperationBinding operationBinding, RecordDataType params, WSParameterDirection direction) throws Exception {

        // Only the first BODY parameter binding is used; further body parameters get no part, and
        // an empty list throws IndexOutOfBoundsException.
        SOAPParameterBinding parameterBinding = operationBinding.getParameterBindings(SOAPBindingLocation.BODY, params, direction).get(0);

        Definition definition = getOrCreateDefinition(parameterBinding.getMessageName().getNamespaceURI());
        Message message = createMessage(definition, parameterBinding.getMessageName());

        XmlSchema partSchema = null;
        XmlSchemaElement partElement = null;
        DataType dataType = params.getElement(parameterBinding.getName()).getDataType();
        // Same referenced-element test as in createFaultMessages: such a parameter reuses the
        // referenced element instead of getting a new one.
        if (dataType instanceof XmlDataType &&
                ((XmlDataType) dataType).getComponentType() == 0 &&
                ((XmlDataType) dataType).getReferenceDefinitionSet() != null &&
                !((XmlDataType) dataType).getReferenceDefinitionSet().equals("")) {
            partElement = setDirectParameterContent(definition, dataType);

        } else {
            partSchema = getOrCreateXmlSchema(parameterBinding.getElementName().getNamespaceURI());
            partElement = createTopLevelElement(partSchema, parameterBinding.getElementName().getLocalPart());
            setParameterContent(parameterBinding, partSchema, partElement, dataType);
        }
        addPart(definition, message, partElement, parameterBinding.getPartName());
        return message;
    }

    private void setParameterContent(SOAPParameterBinding parameterBinding, XmlSchema partSchema, XmlSchemaElement partElement, DataType dataType) throws Exception {
        // For a referenced XML element the part element becomes a ref to it, other non-null types
        // set a type name, and a null data type leaves the element without content.
        if (dataType instanceof XmlDataType &&
                ((XmlDataType) dataType).getComponentType() == 0 &&
                ((XmlDataType) dataType).getReferenceDefinitionSet() != null &&
                !((XmlDataType) dataType).getReferenceDefinitionSet().equals("")) {
            setParameterElementContentForXmlElementParameter(partSchema, partElement, (XmlDataType) dataType);
        } else if (dataType != null) {
            setParameterElementContent(parameterBinding, partSchema, partElement, dataType);
        }
    }


    /**
     * Configures the content of the <wsdl:part> extension corresponding to a
     * formal parameter that is not a reference to an XML element.
     *
     * @param parameterBinding Formal parameter binding
     * @param partSchema
     * @param partElement
     * @throws Exception
     */
    private void setParameterElementContent(SOAPParameterBinding parameterBinding, XmlSchema partSchema, XmlSchemaElement partElement, DataType dataType) throws Exception {
        XmlSchemaType paramType = getOrCreateType(parameterBinding, dataType, partSchema);
        // A null type, as for one primitive code, leaves the element without a type name.
        if (paramType != null) {
            partElement.setSchemaTypeName(paramType.getQName());
        }
    }


    /**
     * Configures the content of the <wsdl:part> extension corresponding to a
     * formal parameter of data type XML.
     *
     * @param partSchema The <xsd:schema> extension where the <wsdl:part> extension will be located
     * @param partElement The <xsd:element> extension to configure with the content of the <wsdl:part> extension
     * @param dataType The formal parameter data type
     * @throws Exception
     */
    private void setParameterElementContentForXmlElementParameter(XmlSchema partSchema, XmlSchemaElement partElement, XmlDataType dataType) throws Exception {

        // Load the referenced definitions, then make the part element
        // reference the global element named by the data type.
        XmlDataType xmlDataType = dataType;
        loadDefinitions(xmlDataType);

        //will add import if schema has already been added to the schema collection.
        ensureSchemaImport(partSchema, xmlDataType.getQualifiedName(), true);
        // The ref is set even when ensureSchemaImport found no declaring schema and added no
        // import.
        partElement.setRefName(xmlDataType.getQualifiedName());
    }

    /**
     * Creates Web service message for wrapped parameter style.
     *
     * @param operationBinding SOAP operation metadata
     * @param wrapper SOAP wrapper
     * @param params Formal parameter list
     * @return Web service message object
     * @throws Exception
     */
    private Message createWrappedStyleMessage(SOAPOperationBinding operationBinding, SOAPWrapper wrapper, RecordDataType params, WSParameterDirection direction) throws Exception {
        // Builds a wrapper complex type whose sequence holds one local element per BODY parameter,
        // in binding order, plus a global wrapper element of that type as the single part. The
        // message, wrapper type and wrapper element each resolve their own namespace, so they may
        // live in different definitions or schemas.
        Definition definition = getOrCreateDefinition(wrapper.getMessageName().getNamespaceURI());
        Message message = createMessage(definition, wrapper.getMessageName());
        XmlSchema wrapperSchema = getOrCreateXmlSchema(wrapper.getElementTypeName().getNamespaceURI());

        XmlSchemaComplexType wrapperType = createTopLevelComplexType(wrapperSchema, wrapper.getElementTypeName().getLocalPart());
        XmlSchemaSequence wrapperSequence = new XmlSchemaSequence();
        wrapperType.setParticle(wrapperSequence);

        for (SOAPParameterBinding parameterBinding : operationBinding.getParameterBindings(SOAPBindingLocation.BODY, params, direction)) {
            XmlSchemaElement paramElement = new XmlSchemaElement();
            paramElement.setName(parameterBinding.getElementName().getLocalPart());
            DataType dataType = params.getElement(parameterBinding.getName()).getDataType();
            // wrapperSchema is passed so that any import an XML parameter needs lands in the
            // schema holding the wrapper type.
            setParameterContent(parameterBinding, wrapperSchema, paramElement, dataType);
            wrapperSequence.getItems().add(paramElement);
        }

        XmlSchema wrapperElementSchema = getOrCreateXmlSchema(wrapper.getElementName().getNamespaceURI());
        XmlSchemaElement partElement = createTopLevelElement(wrapperElementSchema, wrapper.getElementName().getLocalPart());
        // Refers to the type by its QName; the wrapper element and its type may sit in different
        // schemas.
        partElement.setSchemaTypeName(wrapperType.getQName());
        addPart(definition, message, partElement, wrapper.getPartName());

        return message;
    }

	//---------------------------------------------------------------------------
    // Begin abstract methods
    //---------------------------------------------------------------------------

    protected abstract void addSOAPBindingElements(Port port, SOAPPortBinding portBinding) throws Exception;

    /**
     * Called by createBinding right after the binding is added to its definition and before any
     * operation is created.
     */
    protected abstract void addSOAPBindingElements(Binding binding, SOAPPortBinding portBinding) throws Exception;

    /**
     * Called after configureBindingOperation, so the operation is already in this.binding whenever
     * its target had a signature.
     */
    protected abstract void addSOAPBindingElements(BindingOperation bindingOperation, SOAPOperationBinding operationBinding) throws Exception;

    /**
     * Receives the input record of the operation's signature.
     */
    protected abstract void addSOAPBindingElements(BindingInput bindingInput, RecordDataType params, SOAPOperationBinding operationBinding) throws Exception;

    /**
     * Receives the output record of the operation's signature, the record from which fault
     * parameters are also taken.
     */
    protected abstract void addSOAPBindingElements(BindingOutput bindingOutput, RecordDataType params, SOAPOperationBinding operationBinding) throws Exception;

    /**
     * Called once for each fault parameter binding, after the fault's name has been set.
     */
    protected abstract void addSOAPBindingElements(BindingFault bindingFault, SOAPParameterBinding parameterBinding) throws Exception;

}
