/*
 * Generates a WSDL document as a string from the definition set found under the "Definitions"
 * child of mdDefinition. A single pass writes namespace declarations, a types section, then
 * messages, port types, bindings and services into one stream writer, in the order the WSDL
 * element needs them. The types section holds inline schemas grouped by namespace, schemas parsed
 * from referenced definition sets, and a bundled security schema. The optional service and port
 * names limit which bindings, services and ports are written. Only the unfiltered build is saved
 * back into the definition set's text. Failures are reported by setting an impact level and
 * message on that set and throwing IMPACTED_EXCEPTION.
 */
package com.telrator.server.wsapi.util;

import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.XmlDataType;
import com.telrator.data.types.XsdDataTypes;
import com.telrator.server.api.BuiltInResourceLoader;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.repository.Connector;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryDefinitionsResolver;
import com.telrator.server.repository.WsPort;
import com.telrator.server.repository.WsService;
import com.telrator.xml.XmlErrorHandler;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlReporter;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.dom.DomUtils;
import com.telrator.xml.stream.StreamWriter;
import com.telrator.xml.util.DefinitionsResolver;
import com.telrator.xml.xs.XsImport;
import com.telrator.xml.xs.XsInclude;
import com.telrator.xml.xs.XsReader;
import com.telrator.xml.xs.XsReaderFactory;
import com.telrator.xml.xs.XsRedefine;
import com.telrator.xml.xs.XsReference;
import com.telrator.xml.xs.XsSchema;
import com.telrator.xml.xs.XsWriter;
import com.telrator.xml.xs.XsWriterFactory;

import java.io.StringWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.namespace.QName;

/**
 * Works through the inherited fields mdDefinition, mdDefinitionSet, refDefSets, wsdlNamespaceURI
 * and new2oldPort. buildWsdl assigns mdDefinitionSet first, and every private builder reads it
 * afterwards, so the builders are only meaningful during a buildWsdl call. The code always writes
 * attributes and namespace declarations ahead of the start or empty element they belong to. Any
 * reordering of those calls moves attributes onto the wrong element.
 */
public class WsdlDefinitionSetBuilderSAXImpl extends AbstractWsdlDefinitionSetBuilder {

	private static final Logger
	logger = Logger.getLogger(WsdlDefinitionSetBuilderSAXImpl.class);

	@Override
	public String buildWsdl(final String sName, final String pName, final boolean useImports)
			throws XmlException {
		if (!useImports) {
			return buildWsdl(sName, pName);
		}
		return "";
	}

	/**
	 * Build WSDL via SAX methods
	 */
	@Override
	public String buildWsdl(final String sName, final String pName)
			throws XmlException {
		// Every later step, including buildBinding and the JMS port writers, reads this shared
		// field, so it has to be assigned before anything is written.
		mdDefinitionSet = (DefinitionSet)mdDefinition.getChild("Definitions", (short) 10);
		genWSDLNamespaceURI();

		StringWriter stringWriter = new StringWriter();
		// Output collects in stringWriter. The same buffer gives the return value and the text
		// stored on the definition set.
		XmlWriter wsdlWriter = new StreamWriter(stringWriter, "utf-8", true, "1.0");
		wsdlWriter.writeXmlDeclaration();

		// Declarations made before writeStartElement("definitions") all attach to the root
		// definitions element.
		wsdlWriter.writeNamespace("soap", "http://schemas.xmlsoap.org/wsdl/soap/");

		// The sorted set drops duplicate namespaces and gives a stable declaration order. Null
		// namespaces are skipped here, but they can still become a key of schemaDefMap.
		Set namespaceSet = new TreeSet(new StringComparator());
		Map schemaDefMap = new TreeMap(new StringComparator());
		Iterator it = mdDefinitionSet.getDefinitions().iterator();
		while (it.hasNext()) {
			Definition def = (Definition)it.next();
			String namespace = def.getDataType().getNamespace();
			if (namespace != null) {
				namespaceSet.add(namespace);
			}
			// Only definitions of subtype -3907 or -3908 get their types written as inline schema,
			// grouped by namespace. Every other definition only adds its namespace to the
			// declarations.
			if (def.getSubType() == -3907 || def.getSubType() == -3908) {
				Set defSet = (Set)schemaDefMap.get(namespace);
				if (defSet == null) {
					defSet = new HashSet();
					schemaDefMap.put(namespace, defSet);
				}
				defSet.add(def);
			}
		}

		Set referencedDefSets = new TreeSet(new DefinitionSetComparator());
		if (refDefSets.size() != 0) {
			// we already know what the repository dependencies are so don't
			// waste time searching for them...just use the existing list
			referencedDefSets.addAll(refDefSets);
		} else {
			// When no dependency list was supplied, dependencies are found by scanning every part
			// of every -3913 message. Only parts with base type 269 whose schema type is complex
			// are examined. Each child element of such a part that names a non-empty reference
			// definition set is looked up in the repository.
			Set messages = new HashSet(mdDefinitionSet.getDefinitions((short) -3913));
			it = messages.iterator();
			while (it.hasNext()) {
				Definition def = (Definition)it.next();
				RecordDataType dataType = (RecordDataType)def.getDataType();
				for (int i=0; i< dataType.getNumElements(); i++) {
					DataType partType = dataType.getElementType(i);
					if (partType.getBaseType() == 269) {
						DataType schemaType = ((XmlDataType)partType).getSchemaDataType();
						if (schemaType.isComplex()) {
							RecordElement[] elems = ((RecordDataType)schemaType).getElements();
							for (int j=0;j<elems.length;j++) {
								RecordElement elem = elems[j];
								DataType elemType = elem.getDataType();
								if (elemType.getReferenceDefinitionSet() != null &&
										!elemType.getReferenceDefinitionSet().equals("")) {
									RepositoryConnection repoConn = mdDefinitionSet.getConnection();
									Path path = new Path(elemType.getReferenceDefinitionSet());
									// A path that resolves to nothing, or to a set whose subtype
									// is not -123, is ignored. The DefinitionSetComparator set
									// keeps one entry for sets it compares as equal.
									DefinitionSet mdRefDefSet = (DefinitionSet)repoConn.getResource(path, (short) 10);
									if (mdRefDefSet != null && mdRefDefSet.getSubType() == -123) {
										referencedDefSets.add(mdRefDefSet);
									}
								}
							}
						}
					}
				}
			}
		}

		/*
		 * if this is a complex type elements then there could be references to other namespaces
		 * need to pull in these namespaces as well and bring their references over.
		 */
		//fill in all the namespace from imports and includes
		it = referencedDefSets.iterator();
		// Referenced sets add their non-empty namespaces to the same sorted set, so the root
		// element can declare them before their schemas are copied in.
		while (it.hasNext()) {
			DefinitionSet refDefSet = (DefinitionSet)it.next();
			Iterator refDefIt = refDefSet.getDefinitions().iterator();
			while(refDefIt.hasNext()) {
				Definition def = (Definition)refDefIt.next();
				String namespace = def.getDataType().getNamespace();
				if (namespace != null && namespace.length() > 0) {
					namespaceSet.add(namespace);
				}
			}
		}

		// The one-argument writeNamespace lets the writer choose the prefix. Later getPrefixedName
		// calls rely on these declarations to turn namespace URIs into prefixed names.
		it = namespaceSet.iterator();
		while (it.hasNext()) {
			String namespace = (String)it.next();
			if (namespace != null && namespace.length() > 0) {
				wsdlWriter.writeNamespace(namespace);
			}
		}
		wsdlWriter.writeNamespace("wsdl", "http://schemas.xmlsoap.org/wsdl/");
		// When no WSDL namespace was produced, the root gets no targetNamespace attribute and the
		// buildPort binding references fall back to whatever getPrefixedName returns for a null
		// namespace.
		if (wsdlNamespaceURI != null) {
			wsdlWriter.writeAttribute("targetNamespace", wsdlNamespaceURI);
			wsdlWriter.writeNamespace(wsdlNamespaceURI);
		}
		List wsServices = mdDefinition.getServices();

		// Each flag makes its JMS namespace set be declared at most once, however many ports use
		// that binding profile. Ports with any other profile add nothing.
		boolean wsifFound = false;
		boolean tibcoFound = false;

		for (int i = 0; i < wsServices.size(); i++) {
			WsService service = (WsService)wsServices.get(i);
			List ports = service.getPorts();
			for (int j = 0; j < ports.size(); j++) {
				WsPort port = (WsPort)ports.get(j);

				// display the jms namespaces if need be
				if ("http://schemas.xmlsoap.org/soap/jms".equals(port.getBindingProfileType()) && !wsifFound) {
					wsdlWriter.writeNamespace("jms", "http://schemas.xmlsoap.org/wsdl/jms/");
					wsifFound = true;
				}
				else if ("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS".equals(port.getBindingProfileType()) && !tibcoFound) {
					wsdlWriter.writeNamespace("tibcojms", "http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS");
					wsdlWriter.writeNamespace("jndi", "http://www.tibco.com/namespaces/ws/2004/soap/apis/jndi");
					tibcoFound = true;
				}
			}
		}
		wsdlWriter.writeStartElement("definitions", "http://schemas.xmlsoap.org/wsdl/");

		wsdlWriter.writeStartElement("types", "http://schemas.xmlsoap.org/wsdl/");
		// The wrapper writes into the same stream and resolves prefixes through the same writer,
		// so inline schemas share the root's namespace declarations.
		XsdWriter xsdWriter = new XsdWriter(wsdlWriter);
		it = schemaDefMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			Set defSet = (Set)entry.getValue();
			// Each namespace group becomes one schema element. A group keyed by a null namespace
			// is written without targetNamespace or its namespace declaration.
			if (defSet.size() > 0) {
				String targetNamespace = (String)entry.getKey();
				if (targetNamespace != null) {
					xsdWriter.writeAttribute("targetNamespace", targetNamespace);
					xsdWriter.writeNamespace(targetNamespace);
				}
				xsdWriter.writeAttribute("elementFormDefault", "qualified");
				// The xs prefix is declared again on each schema element, ahead of the
				// writeStartElement call it attaches to.
				wsdlWriter.writeNamespace("xs", "http://www.w3.org/2001/XMLSchema");
				xsdWriter.writeStartElement("schema", "http://www.w3.org/2001/XMLSchema");
				Iterator defsIt = defSet.iterator();
				while (defsIt.hasNext()) {
					Definition def = (Definition)defsIt.next();
					DataType dataType = def.getDataType();
					xsdWriter.writeDataType(dataType);
				}
				xsdWriter.writeEndElement("schema", "http://www.w3.org/2001/XMLSchema");
			}
		}
		// Flushed before raw schema text is pushed into the same stream below, so the text lands
		// after the inline schemas written so far.
		xsdWriter.flush();

		it = referencedDefSets.iterator();
		while (it.hasNext()) {
			DefinitionSet defset = (DefinitionSet)it.next();
			if (defset.getSubType() == -123) {
				String schema = defset.getText();
		        XsReader	reader = XsReaderFactory.newInstance("SAX");
				// A set with a schema location that does not contain "cis:" is parsed with a
				// repository resolver, so its imports, includes and redefines are loaded. Any
				// other set is parsed without following references.
				if ((defset.getSchemaLocation() != null) && (defset.getSchemaLocation().indexOf("cis:") == -1)) {
					XmlReporter reporter = new XmlReporter();
					DefinitionsResolver	dr = new RepositoryDefinitionsResolver(mdDefinitionSet.getConnection(), defset.getSchemaLocation(), defset.getNoNamespaceSchemaLocation(), reporter);
					reader.setResolver(dr);
					reader.setReporter(reporter);
					reader.setReadReferences(true);
		        }
		        else {
		        	reader.setReadReferences(false);
		        }
		        XsSchema xsschema = reader.parseSchema(null, defset.getSchemaLocation(), schema);
		        Iterator importIt = xsschema.getImports().iterator();
		        while (importIt.hasNext()) {
		        	XsReference ref = (XsReference)importIt.next();
		        	String schemaLoc = ref.getSchemaLocation();
		        	// Imports pointing at "cis:" locations lose their schemaLocation. This keeps
		        	// the copied schema from naming a location that a WSDL consumer could not
		        	// fetch.
		        	if (schemaLoc != null && schemaLoc.startsWith("cis:")) {
		        		ref.setSchemaLocation(null);
		        	}
		        }
		        XsWriter xsWriter = XsWriterFactory.newInstance("SAX");

		        /*
				 * check that schemalocation is not in the CIS folder
				 * if in the CIS folder skip this step since we are going
				 * to include it directly
				 */
				if ((defset.getSchemaLocation() != null) && (defset.getSchemaLocation().indexOf("cis:") == -1)) {
					/*
					 * check for imports, includes and redefines and write
					 * these schemas into the wsdl file as well
					 */
			        List<XsImport> imports = xsschema.getImports();
			        for (int i = 0; i < imports.size(); i++) {
			        	XsImport imp = imports.get(i);
			        	XsSchema impSchema = imp.getReferenceSchema();
			        	if (impSchema != null) {
			        		schema = xsWriter.writeSchema(impSchema);
			        		schema = DomUtils.prettyPrint(schema, new XmlErrorHandler());
			        		((StreamWriter)wsdlWriter).writeRawCharacters(schema);
			        	}
			        }

			        List<XsInclude> includes = xsschema.getIncludes();
			        for (int i = 0; i < includes.size(); i++) {
			        	XsInclude inc = includes.get(i);
			        	XsSchema incSchema = inc.getReferenceSchema();
			        	if (incSchema != null) {
			        		schema = xsWriter.writeSchema(incSchema);
			        		schema = DomUtils.prettyPrint(schema, new XmlErrorHandler());
			        		((StreamWriter)wsdlWriter).writeRawCharacters(schema);
			        	}
			        }

			        List<XsRedefine> redefines = xsschema.getRedefines();
			        for (int i = 0; i < redefines.size(); i++) {
			        	XsRedefine red = redefines.get(i);
			        	XsSchema redSchema = red.getReferenceSchema();
			        	if (redSchema != null) {
			        		schema = xsWriter.writeSchema(redSchema);
			        		schema = DomUtils.prettyPrint(schema, new XmlErrorHandler());
			        		((StreamWriter)wsdlWriter).writeRawCharacters(schema);
			        	}
			        }
				}
		        // The referencing schema itself is always appended, whichever branch chose how it
		        // was parsed.
		        schema = xsWriter.writeSchema(xsschema);
		        schema = DomUtils.prettyPrint(schema, new XmlErrorHandler());
		        ((StreamWriter)wsdlWriter).writeRawCharacters(schema);
			}
		}
		try {
			// The bundled security schema is appended to every generated WSDL. Any failure reading
			// or formatting it is rethrown as an XmlException.
			String schema = new String(BuiltInResourceLoader.readResourceContents("/com/telrator/server/api/ws/security/security.xsd"));
	        schema = DomUtils.prettyPrint(schema, new XmlErrorHandler());
	        ((StreamWriter)wsdlWriter).writeRawCharacters(schema);
		}
		catch (Exception e) {
			throw new XmlException(e);
		}
		wsdlWriter.writeEndElement("types", "http://schemas.xmlsoap.org/wsdl/");

		// Each -3913 definition becomes a message with one part per record element. Parts of
		// subtype 14 refer to a schema element; all others refer to a type. HashSet iteration
		// order is unspecified, so the order of messages, port types, bindings and services can
		// differ between runs.
		Set messages = new HashSet(mdDefinitionSet.getDefinitions((short) -3913));
		it = messages.iterator();
		while (it.hasNext()) {
			Definition def = (Definition)it.next();
			RecordDataType dataType = (RecordDataType)def.getDataType();

			wsdlWriter.writeAttribute("name", dataType.getName());
			wsdlWriter.writeStartElement("message", "http://schemas.xmlsoap.org/wsdl/");
			for (int i=0; i< dataType.getNumElements(); i++) {
				DataType partType = dataType.getElementType(i);
				wsdlWriter.writeAttribute("name", dataType.getElementName(i));
				if (partType.getSubType() == 14) {
					wsdlWriter.writeAttribute("element", wsdlWriter.getPrefixedName(partType.getName(), partType.getNamespace()));
				}
				else {
					wsdlWriter.writeAttribute("type", wsdlWriter.getPrefixedName(partType.getName(), partType.getNamespace()));
				}
				wsdlWriter.writeEmptyElement("part", "http://schemas.xmlsoap.org/wsdl/");
			}
			wsdlWriter.writeEndElement("message", "http://schemas.xmlsoap.org/wsdl/");
		}

		Set portTypes = new HashSet(mdDefinitionSet.getDefinitions((short) -3911));
		it = portTypes.iterator();
		while (it.hasNext()) {
			Definition portTypeDef = (Definition)it.next();
			buildPortType(portTypeDef, wsdlWriter);
		}

		Set bindings = new HashSet(mdDefinitionSet.getDefinitions((short) -3912));
		it = bindings.iterator();
		while (it.hasNext()) {
			Definition bindingDef = (Definition)it.next();
			String bName = null;
			// Judge whether we must create the bindings for all ports(default), or on one specified port(p parameter specified)
			if (pName != null) {
				// With pName "OrderPort", bName becomes "OrderPortBinding". That matches only the
				// binding record of the same name, so every other binding is skipped.
				bName = pName + "Binding";
			}
			// If we are doing one port(p parameter specified), only build the relevant binding
			if (bName == null || (bName != null && bName.equals(((RecordDataType)bindingDef.getDataType()).getName()))) {
				buildBinding(wsdlWriter, bindingDef);
			}
		}

		// Judge whether we must create the entire service(default), or just one specified service(s parameter specified)
		Set services = new HashSet(mdDefinitionSet.getDefinitions((short) -3914));
		it = services.iterator();
		while(it.hasNext()) {
			Definition def = (Definition)it.next();
			RecordDataType serviceType = (RecordDataType)def.getDataType();
			String serviceName = serviceType.getName();
			// If we are doing one service(s parameter specified), only build the relevant service
			if (sName == null || (sName != null && sName.equals(serviceName))) {
				// Service names are stored escaped, so they are unescaped before being looked up
				// in mdDefinition's WsService list.
				WsService service = mdDefinition.getService(unesc(serviceName));

				wsdlWriter.writeAttribute("name", serviceType.getName());
				wsdlWriter.writeStartElement("service", "http://schemas.xmlsoap.org/wsdl/");
				for (int i=0; i < serviceType.getNumElements(); i++) {
					RecordElement element = serviceType.getElement(i);
					String portName = element.getName();
					// Port names are checked unescaped here and are unescaped later in buildPort
					// when the WsPort is looked up.
					if (pName == null || (pName != null && pName.equals(portName))) {
						buildPort(wsdlWriter, portName, service);
					}
				}
				wsdlWriter.writeEndElement("service", "http://schemas.xmlsoap.org/wsdl/");
			}
		}
		wsdlWriter.writeEndElement("definitions", "http://schemas.xmlsoap.org/wsdl/");
		wsdlWriter.flush();

		// only the complete WSDL is stored as the definition set text
		if (sName == null && pName == null) {
			this.mdDefinitionSet.setText(stringWriter.toString());
		}

		// Pretty-printing runs only when referenced sets were merged, and it works on the stored
		// text. The returned string is always the unformatted stringWriter content.
		if (referencedDefSets.size() > 0) {
			XmlErrorHandler eh = new XmlErrorHandler();
			logger.debug(mdDefinitionSet.getText());
			try {
				String sourceText = this.mdDefinitionSet.getText();
				mdDefinitionSet.setText(DomUtils.prettyPrint(sourceText, eh));
			}
			catch (OutOfMemoryError error) {
				logger.log("Ran out of memory pretty printing WSDL for " +
						"\"" + mdService.getPath() + "\".  " +
						"This won't be pretty but it will still be valid.");
			}
			// Errors collected by the handler while formatting are treated as a failed build:
			// impact level 32 and a message are recorded on the definition set before throwing.
			if (eh.size() > 0) {
				logger.log("Error generating WSDL: " + eh.toString());
				mdDefinitionSet.setImpactLevel(32);
				mdDefinitionSet.setImpactMessage("Error generating WSDL. " + eh.toString());
				throw IMPACTED_EXCEPTION;
			}
		}

		return stringWriter.toString();
	}

	/**
	 * Writes one portType with an operation per record element. Each operation's elements are
	 * messages whose qualified name strings parse as QNames. Direction 1 gives input. The first
	 * direction 4 gives output, and every later direction 4 gives a fault named by the message's
	 * local part.
	 */
	private void buildPortType(Definition portTypeDef, XmlWriter wsdlWriter) throws XmlException {
		RecordDataType dataType = (RecordDataType)portTypeDef.getDataType();

		wsdlWriter.writeAttribute("name", dataType.getName());
		wsdlWriter.writeStartElement("portType", "http://schemas.xmlsoap.org/wsdl/");
		for (int i=0; i< dataType.getNumElements(); i++) {
			wsdlWriter.writeAttribute("name", dataType.getElementName(i));
			wsdlWriter.writeStartElement("operation", "http://schemas.xmlsoap.org/wsdl/");
			RecordDataType operationType = (RecordDataType)dataType.getElementType(i);
			boolean processedOutput = false;
			for (int j=0; j< operationType.getNumElements(); j++) {
				QName messageName = QName.valueOf(operationType.getElementType(j).getQualifiedNameString());
				wsdlWriter.writeAttribute("message", getPrefixedName(wsdlWriter, messageName));
				if (operationType.getElementDirection(j) == 1) {
					wsdlWriter.writeEmptyElement("input", "http://schemas.xmlsoap.org/wsdl/");
				}
				else if (operationType.getElementDirection(j) == 4) {
					if (processedOutput) {
						wsdlWriter.writeAttribute("name", messageName.getLocalPart());
						wsdlWriter.writeEmptyElement("fault", "http://schemas.xmlsoap.org/wsdl/");
					}
					else {
						processedOutput = true;
						wsdlWriter.writeEmptyElement("output", "http://schemas.xmlsoap.org/wsdl/");
					}
				}
			}
			wsdlWriter.writeEndElement("operation", "http://schemas.xmlsoap.org/wsdl/");
		}
		wsdlWriter.writeEndElement("portType", "http://schemas.xmlsoap.org/wsdl/");
	}

	/**
	 * Writes a document-style binding whose type is the prefixed port type taken from the
	 * definition's "type" attribute. The transport comes from the WsPort matching this binding's
	 * name. The port is found by trying each -3914 service and mapping the unescaped port name
	 * through new2oldPort until a service returns a port.
	 */
	private void buildBinding(XmlWriter wsdlWriter, Definition bindingDef)
	throws XmlException {
		RecordDataType dataType = (RecordDataType)bindingDef.getDataType();
		String portType = (String)bindingDef.getAttribute("type");

		wsdlWriter.writeAttribute("name", dataType.getName());
		QName type = QName.valueOf(portType);
		wsdlWriter.writeAttribute("type", getPrefixedName(wsdlWriter, type));

		wsdlWriter.writeStartElement("binding", "http://schemas.xmlsoap.org/wsdl/");
		wsdlWriter.writeAttribute("style", "document");

		// strip the trailing "Binding" to get the port name
		String portname = dataType.getName().substring(0,dataType.getName().length()-7);
		WsPort wsdlPort = null;
		Set services = new HashSet(mdDefinitionSet.getDefinitions((short) -3914));
		Iterator it = services.iterator();
		while (it.hasNext()) {
			Definition def = (Definition)it.next();
			RecordDataType serviceType = (RecordDataType)def.getDataType();
			String serviceName = serviceType.getName();

			WsService service = mdDefinition.getService(unesc(serviceName));
			String oldName = (String)new2oldPort.get(unesc(portname));
			wsdlPort = service.getPort(oldName);
			if (wsdlPort != null) {
				break;
			}
		}
		// The two named transports are copied as is. Any other transport value is written as the
		// SOAP JMS transport.
		if (wsdlPort.getSoapBindingTransport().equals("http://schemas.xmlsoap.org/soap/http")) {
			wsdlWriter.writeAttribute("transport", "http://schemas.xmlsoap.org/soap/http");
		}
		else if (wsdlPort.getSoapBindingTransport().equals("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS")) {
			wsdlWriter.writeAttribute("transport", "http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS");
		}
		else {
			wsdlWriter.writeAttribute("transport", "http://schemas.xmlsoap.org/soap/jms");
		}
		wsdlWriter.writeEmptyElement("binding", "http://schemas.xmlsoap.org/wsdl/soap/");

		for (int i=0; i < dataType.getNumElements(); i++) {
			RecordElement operationElement = dataType.getElement(i);
			buildOperation(operationElement, wsdlWriter);
		}
		wsdlWriter.writeEndElement("binding", "http://schemas.xmlsoap.org/wsdl/");
	}

	/**
	 * soapAction is the operation name itself. Inputs and outputs get literal bodies. As in
	 * buildPortType, only the first direction 4 element is the output and later ones become
	 * faults, with the name written on both the WSDL fault and the SOAP fault.
	 */
	private void buildOperation(RecordElement operationElement,
			XmlWriter wsdlWriter) throws XmlException {
		String operationName = operationElement.getName();
		wsdlWriter.writeAttribute("name", operationName);

		wsdlWriter.writeStartElement("operation", "http://schemas.xmlsoap.org/wsdl/");
		wsdlWriter.writeAttribute("style", "document");
		wsdlWriter.writeAttribute("soapAction", operationName);
		wsdlWriter.writeEmptyElement("operation", "http://schemas.xmlsoap.org/wsdl/soap/");

		boolean processedOutput = false;
		RecordDataType opType = (RecordDataType)operationElement.getDataType();
		for (int j=0; j < opType.getNumElements(); j++) {
			RecordElement paramElement = opType.getElement(j);
			if (paramElement.getDirection() == 1) {
				wsdlWriter.writeStartElement("input", "http://schemas.xmlsoap.org/wsdl/");
				wsdlWriter.writeAttribute("use", "literal");
				wsdlWriter.writeEmptyElement("body", "http://schemas.xmlsoap.org/wsdl/soap/");
				wsdlWriter.writeEndElement("input", "http://schemas.xmlsoap.org/wsdl/");
			}
			else if (paramElement.getDirection() == 4) {
				if (processedOutput) {
					wsdlWriter.writeAttribute("name", paramElement.getName());
					wsdlWriter.writeStartElement("fault", "http://schemas.xmlsoap.org/wsdl/");
					wsdlWriter.writeAttribute("name", paramElement.getName());
					wsdlWriter.writeAttribute("use", "literal");
					wsdlWriter.writeEmptyElement("fault", "http://schemas.xmlsoap.org/wsdl/soap/");
					wsdlWriter.writeEndElement("fault", "http://schemas.xmlsoap.org/wsdl/");
				}
				else {
					processedOutput = true;
					wsdlWriter.writeStartElement("output", "http://schemas.xmlsoap.org/wsdl/");
					wsdlWriter.writeAttribute("use", "literal");
					wsdlWriter.writeEmptyElement("body", "http://schemas.xmlsoap.org/wsdl/soap/");
					wsdlWriter.writeEndElement("output", "http://schemas.xmlsoap.org/wsdl/");
				}
			}
		}
		wsdlWriter.writeEndElement("operation", "http://schemas.xmlsoap.org/wsdl/");
	}

	/**
	 * The binding reference is built as portName + "Binding" in the WSDL namespace, the same name
	 * buildBinding strips back to a port name. HTTP ports get their endpoint URL as the address.
	 * Other ports are split by binding profile type between the JNDI-context JMS form and the
	 * jms:address form.
	 */
	private void buildPort(XmlWriter wsdlWriter, String portName, WsService service)
	throws XmlException {
		wsdlWriter.writeAttribute("name", portName);
		wsdlWriter.writeAttribute("binding",
				wsdlWriter.getPrefixedName(portName + "Binding", wsdlNamespaceURI));
		wsdlWriter.writeStartElement("port", "http://schemas.xmlsoap.org/wsdl/");

		WsPort port = service.getPort(unesc(portName));
		if (port.getSoapBindingTransport().equals("http://schemas.xmlsoap.org/soap/http")) {
			wsdlWriter.writeAttribute("location", port.getEndpointURL());
			wsdlWriter.writeEmptyElement("address", "http://schemas.xmlsoap.org/wsdl/soap/");
		}
		else if (port.getBindingProfileType().equals("http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS")) {
			buildTibcoJmsPort(port, wsdlWriter);
		}
		else {
			buildWisfJmsPort(port, wsdlWriter);
		}
		wsdlWriter.writeEndElement("port", "http://schemas.xmlsoap.org/wsdl/");
	}

    /**
     * Writes an empty-location SOAP address followed by JMS binding child elements. Missing
     * destination type and target address become empty strings. isJNDI starts true, so a port with
     * no connector still gets a JNDI context, with empty provider URL and factory.
     */
    private void buildTibcoJmsPort(WsPort port, XmlWriter wsdlWriter) throws XmlException {
    	wsdlWriter.writeAttribute("location", "");
    	wsdlWriter.writeEmptyElement("address", "http://schemas.xmlsoap.org/wsdl/soap/");

    	Map bindingProperties = port.getBindingProperty();
		String destinationType = (String)bindingProperties.get("bindingPropertyDestinationType");
        if (destinationType == null || (destinationType != null && destinationType.equals(""))) {
        	destinationType = "";
        }
		String targetAddress = (String)bindingProperties.get("bindingPropertyTargetAddress");
        if (targetAddress == null || (targetAddress != null && targetAddress.equals(""))) {
        	targetAddress = "";
        }
		String connectionFactory = "";
		String providerUrl = "";
		String initialContextFactory = "";
        boolean isJNDI = true;

		String connectorName = port.getConnector();
        if (connectorName != null && !connectorName.equals("")) {
    		RepositoryConnection repConn = port.getConnection();
        	Connector connector = null;
            // The connector is looked up by name first, then as a connector group, taking the
            // group's first member. If neither yields one, impact level 8 is recorded and
            // IMPACTED_EXCEPTION thrown.
            connector = ResourceApi.getConnector(repConn, connectorName, false);
            if (connector == null) {
            	List<Connector> conns = ResourceApi.getConnectorGroup(repConn, connectorName, false);
            	if (conns.size() != 0) {
            		connector = conns.get(0);
            	}
            }
            if (connector == null) {
            	mdDefinitionSet.setImpactLevel(8);
            	mdDefinitionSet.setImpactMessage("The JMS connector '" + connectorName + "' was not found in repository.");
            	throw IMPACTED_EXCEPTION;
            }
            if (connector.useJNDI()) {
            	isJNDI = true;
                if (connector.getJndiContextFactory() != null) {
                	initialContextFactory = connector.getJndiContextFactory();
                }
                else {
                	initialContextFactory = "";
                }
                if (connector.getJndiProviderUrl() != null) {
                	providerUrl = connector.getJndiProviderUrl();
                }
                else {
                	providerUrl = "";
                }
                // Only "queue" and "topic" select a connection factory. Any other destination type
                // leaves connectionFactory empty.
                if (destinationType.equals("queue")) {
                    if (connector.getQueueConnectionFactory() != null) {
                    	connectionFactory = connector.getQueueConnectionFactory();
                    }
                    else {
                    	connectionFactory = "";
                    }
                }
                else if (destinationType.equals("topic")) {
                    if (connector.getTopicConnectionFactory() != null) {
                    	connectionFactory = connector.getTopicConnectionFactory();
                    }
                    else {
                    	connectionFactory = "";
                    }
                }
            }

            else {
            	// Without JNDI the connector's JMS connection URL serves as the provider URL,
            	// written as a jmsProviderUrl element instead of a JNDI context.
            	isJNDI = false;
                if (connector.getJMSConnectionUrl() != null) {
                	providerUrl = connector.getJMSConnectionUrl();
                }
                else {
                	providerUrl = "";
                }
                if (destinationType.equals("queue")) {
                    if (connector.getQueueConnectionFactory() != null) {
                    	connectionFactory = connector.getQueueConnectionFactory();
                    }
                    else {
                    	connectionFactory = "";
                    }
                }
                else if (destinationType.equals("topic")) {
                    if (connector.getTopicConnectionFactory() != null) {
                    	connectionFactory = connector.getTopicConnectionFactory();
                    }
                    else {
                    	connectionFactory = "";
                    }
                }
            }
        }

    	if (isJNDI) {
			wsdlWriter.writeStartElement("context", "http://www.tibco.com/namespaces/ws/2004/soap/apis/jndi");

			wsdlWriter.writeAttribute("name", "java.naming.provider.url");
			wsdlWriter.writeAttribute("type", "java.lang.String");
			wsdlWriter.writeElement("property", "http://www.tibco.com/namespaces/ws/2004/soap/apis/jndi", providerUrl);
			wsdlWriter.writeAttribute("name", "java.naming.factory.initial");
			wsdlWriter.writeAttribute("type", "java.lang.String");
			wsdlWriter.writeElement("property", "http://www.tibco.com/namespaces/ws/2004/soap/apis/jndi", initialContextFactory);
			wsdlWriter.writeEndElement("context", "http://www.tibco.com/namespaces/ws/2004/soap/apis/jndi");
    	}

    	else {
			wsdlWriter.writeElement("jmsProviderUrl", "http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS", providerUrl);
    	}

		wsdlWriter.writeElement("connectionFactory", "http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS", connectionFactory);

        // The destination attribute is always written, possibly empty, and attaches to the
        // targetAddress element.
        wsdlWriter.writeAttribute("destination", destinationType);
		wsdlWriter.writeElement("targetAddress", "http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS", targetAddress);
	}

    /**
     * Collects every jms:address attribute before the single writeEmptyElement at the end. Unlike
     * the JNDI-context form, empty destination type and target address are omitted rather than
     * written as empty strings. The connector lookup and failure handling are the same.
     */
    private void buildWisfJmsPort(WsPort port, XmlWriter wsdlWriter) throws XmlException {
    	Map bindingProperties = port.getBindingProperty();
		String destinationType = (String)bindingProperties.get("bindingPropertyDestinationType");
        if (destinationType != null && !destinationType.equals("")) {
        	wsdlWriter.writeAttribute("destinationStyle", destinationType);
        }

		String connectorName = port.getConnector();
        if (connectorName != null && !connectorName.equals("")) {
    		RepositoryConnection repConn = port.getConnection();
        	Connector connector = null;
            connector = ResourceApi.getConnector(repConn, connectorName, false);
            if (connector == null) {
            	List<Connector> conns = ResourceApi.getConnectorGroup(repConn, connectorName, false);
            	if (conns.size() != 0) {
            		connector = conns.get(0);
            	}
            }
            if (connector == null) {
            	mdDefinitionSet.setImpactLevel(8);
            	mdDefinitionSet.setImpactMessage("The JMS connector '" + connectorName + "' was not found in repository.");
            	throw IMPACTED_EXCEPTION;
            }
            // JNDI connectors produce jndi-prefixed attribute names; others produce jms-prefixed
            // ones. In both, null connector values become empty attributes, and the connection
            // factory name is written only for "queue" or "topic".
            if (connector.useJNDI()) {
            	String targetAddress = (String)bindingProperties.get("bindingPropertyTargetAddress");
                if (targetAddress != null && !targetAddress.equals("")) {
                	wsdlWriter.writeAttribute("jndiDestinationName", targetAddress);
                }

                if (connector.getJndiContextFactory() != null) {
	            	wsdlWriter.writeAttribute("initialContextFactory", connector.getJndiContextFactory());
                }
                else {
	            	wsdlWriter.writeAttribute("initialContextFactory", "");
                }
                if (connector.getJndiProviderUrl() != null) {
	            	wsdlWriter.writeAttribute("jndiProviderURL", connector.getJndiProviderUrl());
                }
                else {
	            	wsdlWriter.writeAttribute("jndiProviderURL", "");
                }

                if ("queue".equals(destinationType)) {
                    if (connector.getQueueConnectionFactory() != null) {
    	            	wsdlWriter.writeAttribute("jndiConnectionFactoryName", connector.getQueueConnectionFactory());
                    }
                    else {
	            	wsdlWriter.writeAttribute("jndiConnectionFactoryName", "");
                    }
                }
                else if ("topic".equals(destinationType)) {
                    if (connector.getTopicConnectionFactory() != null) {
    	            	wsdlWriter.writeAttribute("jndiConnectionFactoryName", connector.getTopicConnectionFactory());
                    }
                    else {
	            	wsdlWriter.writeAttribute("jndiConnectionFactoryName", "");
                    }
                }
            }

            else {
            	String targetAddress = (String)bindingProperties.get("bindingPropertyTargetAddress");
                if (targetAddress != null && !targetAddress.equals("")) {
                	wsdlWriter.writeAttribute("jmsDestinationName", targetAddress);
                }

                if (connector.getJMSConnectionUrl() != null) {
                	wsdlWriter.writeAttribute("jmsProviderURL", connector.getJMSConnectionUrl());
                }
                else {
	            	wsdlWriter.writeAttribute("jmsProviderURL", "");
                }
                if ("queue".equals(destinationType)) {
                    if (connector.getQueueConnectionFactory() != null) {
    	            	wsdlWriter.writeAttribute("jmsConnectionFactoryName", connector.getQueueConnectionFactory());
                    }
                    else {
	            	wsdlWriter.writeAttribute("jmsConnectionFactoryName", "");
                    }
                }
                else if ("topic".equals(destinationType)) {
                    if (connector.getTopicConnectionFactory() != null) {
    	            	wsdlWriter.writeAttribute("jmsConnectionFactoryName", connector.getTopicConnectionFactory());
                    }
                    else {
	            	wsdlWriter.writeAttribute("jmsConnectionFactoryName", "");
                    }
                }
            }
        }
		wsdlWriter.writeEmptyElement("address", "http://schemas.xmlsoap.org/wsdl/jms/");
    }

    /**
     * Encodes the JMS settings into a single location string on a SOAP address. With target
     * address "orders", destination type "queue" and no connector, the result is
     * "jms:/orders?destinationStyle=queue&". Unlike the other port writers, the connector is
     * fetched with the last flag set to true and no group fallback.
     */
    private void buildJmsPort1(WsPort port, XmlWriter wsdlWriter) throws XmlException {
    	StringBuffer sb = new StringBuffer();
    	sb.append("jms:");
    	sb.append("/");
    	Map bindingProperties = port.getBindingProperty();
		String targetAddress = (String)bindingProperties.get("bindingPropertyTargetAddress");
        if (targetAddress != null && !targetAddress.equals("")) {
        	sb.append(targetAddress);
        }
    	sb.append("?");
		String destinationType = (String)bindingProperties.get("bindingPropertyDestinationType");
        if (destinationType != null && !destinationType.equals("")) {
    	    sb.append("destinationStyle");
        	sb.append("=");
        	sb.append(destinationType);
        }
    	sb.append("&");
		String connectorName = port.getConnector();
        if (connectorName != null && !connectorName.equals("")) {
    		RepositoryConnection repConn = port.getConnection();

            Connector connector = ResourceApi.getConnector(repConn, connectorName, true);
            if (connector.useJNDI()) {
                if (connector.getJndiContextFactory() != null) {
                	sb.append("initialContextFactory");
                	sb.append("=");
                    sb.append(connector.getJndiContextFactory());
                }
            	sb.append("&");
                if (connector.getJndiProviderUrl() != null) {
                	sb.append("jndiProviderURL");
                	sb.append("=");
                	sb.append(connector.getJndiProviderUrl());
                }
            	sb.append("&");
                if (destinationType.equals("queue")) {
                    if (connector.getQueueConnectionFactory() != null) {
                    	sb.append("jndiConnectionFactoryName");
                    	sb.append("=");
                    	sb.append(connector.getQueueConnectionFactory());
                    }
                }
                else if (destinationType.equals("topic")) {
                    if (connector.getTopicConnectionFactory() != null) {
                    	sb.append("jndiConnectionFactoryName");
                    	sb.append("=");
                    	sb.append(connector.getTopicConnectionFactory());
                    }
                }
            }
        }
        wsdlWriter.writeAttribute("location", sb.toString());
		wsdlWriter.writeEmptyElement("address", "http://schemas.xmlsoap.org/wsdl/soap/");
    }

    /**
     * QName.valueOf("{urn:a}Foo") yields namespace "urn:a", which the writer turns into a prefixed
     * name. "Foo" with no braces has an empty namespace and is returned bare.
     */
    protected String getPrefixedName(XmlWriter xw, QName qname) throws XmlException {
		if (qname.getNamespaceURI().length() > 0) {
			return xw.getPrefixedName(qname.getLocalPart(), qname.getNamespaceURI());
		}
		return qname.getLocalPart();
	}

	/**
	 * Forwards every XmlWriter call to the wrapped writer unchanged. It adds only the
	 * schema-generation methods below, which write xs elements for repository data types into the
	 * same stream.
	 */
	class XsdWriter implements XmlWriter {
		XmlWriter writer;

		public XsdWriter(XmlWriter writer) {
			this.writer = writer;
		}

		@Override
		public void writeAttribute(String localName, String value)
		throws XmlException {
			writer.writeAttribute(localName, value);
		}

		@Override
		public void writeAttribute(String localName, String namespaceURI,
				String value) throws XmlException {
			writer.writeAttribute(localName, namespaceURI, value);
		}

		@Override
		public void writeXmlDeclaration() throws XmlException {
			writer.writeXmlDeclaration();
		}

		@Override
		public void writeStartElement(String name) throws XmlException {
			writer.writeStartElement(name);
		}

		@Override
		public void writeStartElement(String localName, String namespaceURI)
		throws XmlException {
			writer.writeStartElement(localName, namespaceURI);
		}

		@Override
		public void writeEndElement(String name) throws XmlException {
			writer.writeEndElement(name);
		}

		@Override
		public void writeEndElement(String localName, String namespaceURI)
		throws XmlException {
			writer.writeEndElement(localName, namespaceURI);
		}

		@Override
		public void writeEmptyElement(String name) throws XmlException {
			writer.writeEmptyElement(name);
		}

		@Override
		public void writeEmptyElement(String localName, String namespaceURI)
		throws XmlException {
			writer.writeEmptyElement(localName, namespaceURI);
		}

		@Override
		public void writeElement(String name, String value) throws XmlException {
			writer.writeElement(name, value);

		}

		@Override
		public void writeElement(String localName, String namespaceURI,
				String value) throws XmlException {
			writer.writeElement(localName, namespaceURI, value);
		}

		@Override
		public void writeComment(char[] chars, int offset, int length)
		throws XmlException {
			writer.writeComment(chars, offset, length);
		}

		@Override
		public void writeComment(String comment) throws XmlException {
			writer.writeComment(comment);
		}

		@Override
		public void writeCDATA(String CDATA) throws XmlException {
			writer.writeCDATA(CDATA);
		}

		@Override
		public void writeStartCDATA() throws XmlException {
			writer.writeStartCDATA();
		}

		@Override
		public void writeEndCDATA() throws XmlException {
			writer.writeEndCDATA();
		}

		@Override
		public void writeStartDocument() throws XmlException {
			writer.writeStartDocument();
		}

		@Override
		public void writeEndDocument() throws XmlException {
			writer.writeEndDocument();
		}

		@Override
		public void writeProcessingInstruction(String target, String data)
		throws XmlException {
			writer.writeProcessingInstruction(target, data);
		}

		@Override
		public String getPrefixedName(String localName, String namespaceURI)
		throws XmlException {
			return writer.getPrefixedName(localName, namespaceURI);
		}

		@Override
		public void writeCharacters(String chars) throws XmlException {
			writer.writeCharacters(chars);
		}

		@Override
		public void writeCharacters(char[] chars, int offset, int length)
		throws XmlException {
			writer.writeCharacters(chars, offset, length);
		}

		@Override
		public void writeIgnorableWhitespace(String whitespace)
		throws XmlException {
			writer.writeIgnorableWhitespace(whitespace);
		}

		@Override
		public void writeIgnorableWhitespace(char[] chars, int offset, int length)
		throws XmlException {
			writer.writeIgnorableWhitespace(chars, offset, length);
		}

		@Override
		public void writeNamespace(String prefix, String namespaceURI)
		throws XmlException {
			writer.writeNamespace(prefix, namespaceURI);
		}

		@Override
		public void writeNamespace(String namespaceURI) throws XmlException {
			writer.writeNamespace(namespaceURI);
		}

		@Override
		public void writeEvent(XmlReader reader) throws XmlException {
			writer.writeEvent(reader);
		}

		@Override
		public void close() throws XmlException {
			writer.close();
		}

		@Override
		public void flush() throws XmlException {
			writer.flush();
		}

		/**
		 * Base type 269 is unwrapped to its schema data type first. Subtype 14 becomes a top-level
		 * element, and other complex types become a complexType. Simple types that are not subtype
		 * 14 write nothing.
		 */
		public void writeDataType(DataType dataType) throws XmlException {
			if (dataType.getBaseType() == 269) {
				dataType = ((XmlDataType)dataType).getSchemaDataType();
			}
			if (dataType.getSubType() == 14) {
				writeElement(dataType);
			}
			else if (dataType.isComplex()) {
				writeComplexType((RecordDataType)dataType);
			}
		}

		/**
		 * A null name gives an anonymous complexType, as used inside an inline element. Category 1
		 * elements become attributes after the sequence, and all other elements form the sequence.
		 * The sequence is opened whenever the record has any element, even if every element is
		 * category 1.
		 */
		private void writeComplexType(RecordDataType dataType) throws XmlException {
			String name = dataType.getName();
			if (name != null) {
				writeAttribute("name", name);
			}
			writeStartElement("complexType", "http://www.w3.org/2001/XMLSchema");
			if (dataType.getNumElements() > 0) {
				writeStartElement("sequence", "http://www.w3.org/2001/XMLSchema");
				for (int i=0;i<dataType.getNumElements();i++) {
					if (dataType.getElementCategory(i) != 1) {
						writeRecordElement(dataType.getElement(i));
					}
				}
				writeEndElement("sequence", "http://www.w3.org/2001/XMLSchema");
			}
			for (int i=0;i<dataType.getNumElements();i++) {
				if (dataType.getElementCategory(i) == 1) {
					writeAttribute("name", dataType.getElementName(i));
					writeAttribute("type", getPrefixedName(XsdDataTypes.getXsdType(dataType.getElementType(i))));
					writeEmptyElement("attribute", "http://www.w3.org/2001/XMLSchema");
				}
			}
			writeEndElement("complexType", "http://www.w3.org/2001/XMLSchema");
		}

		/**
		 * A simple XmlDataType becomes an element holding an empty complexType, and any other
		 * simple type is rejected. A record with no elements becomes an empty element carrying
		 * only its name.
		 */
		private void writeElement(DataType dataType) throws XmlException {
			if (dataType.isSimple()) {
				if (dataType instanceof XmlDataType) {
					writeAttribute("name", dataType.getName());
					writeStartElement("element", "http://www.w3.org/2001/XMLSchema");
					writeStartElement("complexType", "http://www.w3.org/2001/XMLSchema");
					writeEndElement("complexType", "http://www.w3.org/2001/XMLSchema");
					writeEndElement("element", "http://www.w3.org/2001/XMLSchema");
				}
				else {
					throw new UnsupportedOperationException();
				}
			}
			else {
				RecordDataType rdt = (RecordDataType)dataType;
				writeAttribute("name", dataType.getName());
				if (rdt.getNumElements() == 0) {
					writeEmptyElement("element", "http://www.w3.org/2001/XMLSchema");
				}
				else {
					writeStartElement("element", "http://www.w3.org/2001/XMLSchema");
					writeStartElement("complexType", "http://www.w3.org/2001/XMLSchema");
					writeStartElement("sequence", "http://www.w3.org/2001/XMLSchema");
					for (int i=0;i<rdt.getNumElements();i++) {
						if (rdt.getElementCategory(i) != 1) {
							writeRecordElement(rdt.getElement(i));
						}
					}
					writeEndElement("sequence", "http://www.w3.org/2001/XMLSchema");
					for (int i=0;i<rdt.getNumElements();i++) {
						if (rdt.getElementCategory(i) == 1) {
							writeAttribute("name", rdt.getElementName(i));
							writeAttribute("type", getPrefixedName(XsdDataTypes.getXsdType(rdt.getElementType(i))));
							writeEmptyElement("attribute", "http://www.w3.org/2001/XMLSchema");
						}
					}
					writeEndElement("complexType", "http://www.w3.org/2001/XMLSchema");
					writeEndElement("element", "http://www.w3.org/2001/XMLSchema");
				}
			}
		}

		/**
		 * Chooses one of three forms. A subtype 14 type with a reference definition set becomes a
		 * ref to the global element. An element with a resolved type name becomes name plus type.
		 * Anything else becomes an element with inline content, written only for record types.
		 * minOccurs and maxOccurs are left out when they equal "1".
		 */
		private void writeRecordElement(RecordElement recordElement) throws XmlException {
			String typeName = null;
			DataType dataType = recordElement.getDataType();
			if (dataType != null) {
				if (dataType.isSimple()) {
					typeName = XsdDataTypes.getXsdType(dataType).toString();
				}
				else {
					// Complex types use their qualified name string, falling back to the plain
					// name. typeName stays null only when there is no data type or both names are
					// null.
					typeName = dataType.getQualifiedNameString();
					if (typeName == null) {
						typeName = dataType.getName();
					}
				}
			}
			// Integer.MAX_VALUE marks an unbounded element. A value of 3 is written as "3", and a
			// value of 1 is dropped below.
			String maxOccurs = (recordElement.getMaxOccurs() == Integer.MAX_VALUE) ? "unbounded" : Integer.toString(recordElement.getMaxOccurs());
			String minOccurs = Integer.toString(recordElement.getMinOccurs());
			if ((dataType != null) && (dataType.getSubType() == 14) && (dataType.getReferenceDefinitionSet() != null)) {
				QName type = QName.valueOf(typeName);
				writeAttribute("ref", getPrefixedName(type));
				if (!"1".equals(minOccurs)) {
					writeAttribute("minOccurs", minOccurs);
				}
				if (!"1".equals(maxOccurs)) {
					writeAttribute("maxOccurs", maxOccurs);
				}
				writeEmptyElement("element", "http://www.w3.org/2001/XMLSchema");
			}
			else if (typeName != null) {
				writeAttribute("name", recordElement.getName());
				QName type = QName.valueOf(typeName);
				writeAttribute("type", getPrefixedName(type));
				if (!"1".equals(minOccurs)) {
					writeAttribute("minOccurs", minOccurs);
				}
				if (!"1".equals(maxOccurs)) {
					writeAttribute("maxOccurs", maxOccurs);
				}
				if (recordElement.isNullable() == 1) {
					writeAttribute("nillable", "true");
				}
				writeEmptyElement("element", "http://www.w3.org/2001/XMLSchema");
			}
			else {
				writeAttribute("name", recordElement.getName());
				if (!"1".equals(minOccurs)) {
					writeAttribute("minOccurs", minOccurs);
				}
				if (!"1".equals(maxOccurs)) {
					writeAttribute("maxOccurs", maxOccurs);
				}
				if (recordElement.isNullable() == 1) {
					writeAttribute("nillable", "true");
				}
				writeStartElement("element", "http://www.w3.org/2001/XMLSchema");
				if (dataType instanceof RecordDataType) {
					writeDataType(dataType);
				}
				writeEndElement("element", "http://www.w3.org/2001/XMLSchema");
			}
		}

		/**
		 * Same rule as the outer getPrefixedName, but it resolves prefixes through this wrapper's
		 * delegate.
		 */
		protected String getPrefixedName(QName qname) throws XmlException {
			if (qname.getNamespaceURI().length() > 0) {
				return getPrefixedName(qname.getLocalPart(), qname.getNamespaceURI());
			}
			return qname.getLocalPart();
		}
	}
}
