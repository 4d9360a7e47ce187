/*
 * Builds a WSDL document, returned as a string, from repository data types through the javax.wsdl
 * API. generateWSDL first calls the inherited buildResources. buildWSDL then creates a fresh
 * Definition and fills it in a fixed order: referenced definition sets, namespace declarations,
 * types, messages, the port type and, when a procedure map is given, a binding and a service. The
 * types section holds the reference schemas followed by one inner schema, which the nested
 * XsdWriter builds as DOM nodes, adding key and index annotations for table row types. The steps
 * pass state to each other through fields (jdef, nameSpaces, prefixId, referencedDefSets,
 * resource), so they must run in that order; nameSpaces and prefixId are not reset between calls
 * on the same instance.
 */
package com.telrator.server.wsapi.util;

import com.telrator.common.StringUtil;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.XmlDataType;
import com.telrator.data.coder.BinaryDataTypeCoder;
import com.telrator.data.types.XsdDataTypes;
import com.telrator.server.api.BuiltInResourceLoader;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Index;
import com.telrator.server.repository.RepositoryDefinitionsResolver;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.xml.SqlXmlUtil;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReporter;
import com.telrator.xml.dom.DomUtils;
import com.telrator.xml.util.DefinitionsResolver;
import com.telrator.xml.util.WSDLSchemaExtractor;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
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
import javax.wsdl.extensions.ElementExtensible;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Fields such as resources, refDefSets, repoConn, wsdlNamespaceURI, schemaNamespaceURI,
 * defPortTypeDataType and the CIS_* names are inherited from
 * AbstractWsdlDefinitionSetBuilder4Abstract and are not declared here.
 */
public class WsdlDefinitionSetBuilder4AbstractJWSDLImpl extends AbstractWsdlDefinitionSetBuilder4Abstract {
    private static final Logger logger = Logger.getLogger(WsdlDefinitionSetBuilderJWSDLImpl.class);

	/**
	 * The definition under construction; buildWSDL replaces it at the start of each run, and every
	 * build step adds to it.
	 */
	private Definition jdef = null;
	/**
	 * Created lazily by getWSDLFactory; buildWSDL reads this field directly for the writer,
	 * relying on the getWSDLFactory call made at the start of the same run.
	 */
	private WSDLFactory factory = null;
	/**
	 * Scratch DOM document that only serves to create the cis extension elements for the binding
	 * and its operations; it is kept across runs.
	 */
	private Document extensionDocument = null;
	/**
	 * Counter behind generated prefixes: the first unknown namespace gets ns1, the next ns2, and
	 * so on.
	 */
	private int prefixId;
	/**
	 * Prefix-to-URI map that mirrors the declarations added to jdef, plus "xs"; XsdWriter receives
	 * a copy of it to resolve qualified names.
	 */
	private Map<String, String> nameSpaces = new HashMap<String, String>();
	/**
	 * Serialized result of the last buildWSDL; it stays empty until a build completes.
	 */
	private String WSDLStr = "";
	/**
	 * Sorted set of DefinitionSet objects rebuilt by collectReferenceDefSets on each run; later
	 * steps read it to declare namespaces and embed schemas.
	 */
	private Set   referencedDefSets   = null;
	/**
	 * Resource whose data types buildInnerSchema is currently writing; XsdWriter.writeComplexType
	 * reads it to decide on table annotations, so it only has meaning during that loop.
	 */
	private Resource resource    = null;

	public WsdlDefinitionSetBuilder4AbstractJWSDLImpl() {
	    // Empties the inherited sql2xml collection so each new builder starts with no entries.
	    sql2xml.clear();
	}

	@SuppressWarnings("unchecked")
	@Override
	public String generateWSDL(PathTypeSubtype[] pathTypes, String wsdlNamespaceURI, String portTypeName) throws XmlException, IllegalArgumentException {
		Map<String,PathTypeSubtype> procedurePathMap;
		try {
			// Must run before buildWSDL, because buildWSDL reads only the builder's fields and not
			// the arguments.
			buildResources(pathTypes, wsdlNamespaceURI, portTypeName);
			// Maps each procedure's escaped last path segment to its entry, e.g. a path ending in
			// GetOrders gives the key esc("GetOrders"); buildConcrete looks operations up by name
			// here, paths with no parts are skipped, and a later path with the same last segment
			// overwrites an earlier one.
			procedurePathMap = new HashMap<String,PathTypeSubtype>();
			for(PathTypeSubtype proc : pathTypes){
				List<String> p = proc.getPath().getParts();
				if (p.size() > 0) {
					procedurePathMap.put(esc(p.get(p.size()-1)), proc);
				}
			}
			buildWSDL(procedurePathMap);
		} finally {
			// Runs even if the build throws, so the repository connection is closed after every
			// generateWSDL call and cannot be reused by a later call on the same instance.
			if (this.repoConn != null && !this.repoConn.isClosed())
				this.repoConn.close(false);
		}
		return this.WSDLStr;
	}

	@Override
	public String generateWSDL(PathTypeSubtype[] pathTypes) throws XmlException, IllegalArgumentException {
	    try {
		// A null procedure map makes buildWSDL skip the binding and service, so this overload
		// yields only the abstract parts.
		buildResources(pathTypes);
		buildWSDL(null);
	    } finally {
		if (repoConn != null && !repoConn.isClosed())
		    repoConn.close(false);
	    }
		return this.WSDLStr;
	}

	/**
	 * Creates the factory on first use and then reuses it; a WSDLException is rethrown unchecked.
	 */
	private WSDLFactory getWSDLFactory() {
		try {
			if(factory == null){
				this.factory = WSDLFactory.newInstance();
			}
		} catch (WSDLException e) {
			throw new RuntimeException(e);
		}
		return factory;
	}

	/**
	 * Builds the scratch document once and reuses it on every later call.
	 */
	private Document getExtensionDocument(){
		try {
			if (extensionDocument == null) {
				DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				extensionDocument = docBuilder.newDocument();
			}
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
		return extensionDocument;
	}

	/**
	 * Order matters: namespaces are declared before types because the inner schema resolves
	 * prefixes from nameSpaces, messages exist before the port type because operations look them
	 * up in jdef, and the port type is passed to buildConcrete.
	 */
	public void buildWSDL(Map<String, PathTypeSubtype> procedurePathMap) throws XmlException, IllegalArgumentException{
		this.jdef = getWSDLFactory().newDefinition();
		// With a null WSDL namespace the definition has no target namespace, and messages then get
		// QNames with that null namespace.
		if(this.wsdlNamespaceURI != null){
			jdef.setTargetNamespace(this.wsdlNamespaceURI);
		}
		collectReferenceDefSets();
		writeDefNameSpaces();
		buildTypes();
		buildMessages();
		PortType portType = buildPortType(defPortTypeDataType);
		if(procedurePathMap != null){
			buildConcrete(portType, procedurePathMap);
		}
		// The factory field is set by the getWSDLFactory call that opened this method.
		WSDLWriter wsdlwriter = factory.newWSDLWriter();		
		StringWriter strWriter = new StringWriter();		
		try {
			wsdlwriter.writeWSDL(this.jdef, strWriter);
		} catch (WSDLException e) {
			throw new XmlException(e);
		}	
		this.WSDLStr = strWriter.toString();
	}

	/**
	 * Collect the ordered Set of reference DefinitionSets: the directly named ones,
	 * or, if there are none, the ones used internally by the XML parts.
	 */
	private void collectReferenceDefSets(){

		// The comparator decides both the order and which sets count as duplicates. Explicit
		// refDefSets win outright; the scan below runs only when there are none.
		this.referencedDefSets = new TreeSet(new AbstractWsdlDefinitionSetBuilder4Abstract.DefinitionSetComparator());
		if (this.refDefSets.size() != 0)
			referencedDefSets.addAll(this.refDefSets);
		else
		for(int i = 0; i < this.resources.getAllDataTypes().size();i++){

			// Only elements of base type 269 whose schema data type is complex are inspected; each
			// sub-element naming a reference definition set is loaded with resource type 10 and
			// kept only when it exists and has subtype -123.
			if (resources.getAllDataTypes().get(i) instanceof RecordDataType) {
				RecordDataType dataType = (RecordDataType)resources.getAllDataTypes().get(i);

				for (int j = 0; j < dataType.getNumElements(); j++) {
					DataType partType = dataType.getElementType(j);
					if (partType.getBaseType() == 269) {
						DataType schemaType = ((XmlDataType)partType).getSchemaDataType();
						if (schemaType.isComplex()) {
							RecordElement[] elems = ((RecordDataType)schemaType).getElements();
							for(int k = 0; k < elems.length; k++){
								RecordElement elem = elems[k];
								DataType elemType = elem.getDataType();
                                // Null or empty references are skipped before a Path is built from
                                // them.
                                if (elemType.getReferenceDefinitionSet() != null && !elemType.getReferenceDefinitionSet().equals("")) {
                                	Path path = new Path(elemType.getReferenceDefinitionSet());
                                	DefinitionSet mdRefDefSet = (DefinitionSet)repoConn.getResource(path, (short)10);
                                	if (mdRefDefSet != null && mdRefDefSet.getSubType() == -123) {
                                        this.referencedDefSets.add(mdRefDefSet);
                                	}
	                        	}
	                        }
	                    }
	                }
	            }
            }
        }
	}

	private void writeDefNameSpaces(){
		// Sorting by StringComparator makes the ns-number assignment follow the comparator's order
		// rather than hash order, so the same input yields the same prefixes.
		Set<String> namespaceSet = new TreeSet<String>(new AbstractWsdlDefinitionSetBuilder4Abstract.StringComparator());
		for (Iterator defSetIt = this.referencedDefSets.iterator(); defSetIt.hasNext();) {
			DefinitionSet refDefSet = (DefinitionSet)defSetIt.next();
			for (Iterator defIt = refDefSet.getDefinitions().iterator(); defIt.hasNext();) {
				com.telrator.server.repository.Definition def = (com.telrator.server.repository.Definition)defIt.next();
				String namespace = def.getDataType().getNamespace();
                // Definitions without a namespace add nothing, so they get no prefix.
                if (namespace != null && namespace.length() > 0)
                	namespaceSet.add(namespace);
	        }
		}
		// The builder's own two namespaces and the WSDL and SOAP binding namespaces are added each
		// run; the filter below drops any that are null or empty.
		namespaceSet.add(this.wsdlNamespaceURI);
		namespaceSet.add(this.schemaNamespaceURI);
		namespaceSet.add("http://schemas.xmlsoap.org/wsdl/soap/");
		namespaceSet.add("http://schemas.xmlsoap.org/wsdl/");
		Iterator<String> nsIt = namespaceSet.iterator();
		while(nsIt.hasNext()){
			String namespace = nsIt.next();
			if (namespace != null && namespace .length() > 0){
				// generatePrefix checks the known mappings first, then an existing prefix in
				// nameSpaces, and only then mints a new nsN prefix; addNameSpace2Def records the
				// result in both jdef and nameSpaces.
				addNameSpace2Def(generatePrefix(namespace), namespace);
			}
		}
	}

	/**
	 * Writes the schemas of the reference DefinitionSets into the WSDL types, weeding out
	 * the references to embedded DefinitionSets (with cis: schemaLocation).
	 */
	private void buildRefSchemasWithoutSchemaLoc() throws XmlException {
		// Keyed by target namespace, so at most one schema per namespace is recorded and recursion
		// stops at namespaces already seen.
		Map<String,XsSchema> referencedSchemas = new HashMap<String,XsSchema>();
		// get top level defsets and schemas, these are type Schema
		for (Iterator defSetIt = this.referencedDefSets.iterator(); defSetIt.hasNext();) {
			DefinitionSet defset = (DefinitionSet)defSetIt.next();
            if (defset.getSubType() == -123) {
            	XsSchema xsschema = getSchema(defset);
            	referencedSchemas.put(xsschema.getTargetNamespace(), xsschema);
            }
		}
		// recursively processing their imports and includes
		for (Iterator defSetIt = this.referencedDefSets.iterator(); defSetIt.hasNext();) {
			// getSchema parses the definition set text again here, so the second pass works on a
			// fresh parse rather than on the instance stored in the first pass.
			DefinitionSet defset = (DefinitionSet)defSetIt.next();
            if (defset.getSubType() == -123) {
            	XsSchema xsschema = getSchema(defset);
            	buildReferenceSchemasWithoutSchemaLoc(xsschema,referencedSchemas,defset);
            }
		}
	}

	/**
	 * Recursively visit any imports or includes in reference DefinitionSet schemas and
	 * remove embedded references to repository
	 * @param xsschema
	 * @param referencedSchemas
	 * @param defset
	 * @throws XmlException
	 */
	private void buildReferenceSchemasWithoutSchemaLoc(XsSchema xsschema,
			Map<String, XsSchema> referencedSchemas, DefinitionSet defset) throws XmlException{

		// Imports and includes are handled alike: an unseen referenced schema is recorded and
		// visited with a null defset, which writes that schema itself but skips the block that
		// writes its direct dependencies.
		List<XsImport> importList = xsschema.getImports();
		for (int i = 0; i < importList.size(); i++) {
			XsReference ref = (XsReference) importList.get(i);
			// A null reference schema, e.g. one that could not be resolved, is not recursed into,
			// but its location is still checked below.
			if (ref.getReferenceSchema() != null) {
				XsSchema xsschema2 = (XsSchema)referencedSchemas.get(ref.getReferenceSchema()
						.getTargetNamespace());
				if (xsschema2 == null) {
					referencedSchemas.put(ref.getReferenceSchema().getTargetNamespace(),
							ref.getReferenceSchema());
					buildReferenceSchemasWithoutSchemaLoc(ref.getReferenceSchema(), referencedSchemas,null);
				}
			}

			// The location is cleared whether or not the referenced schema was loaded, so the
			// written schema carries no cis: locations.
			String schemaLoc = ref.getSchemaLocation();
            if (schemaLoc != null && schemaLoc.startsWith("cis:"))
            	// so remove no longer valid references
                ref.setSchemaLocation(null);
		}

		List<XsInclude> includeList = xsschema.getIncludes();
		for(int i = 0; i < includeList.size(); i++){
			XsReference ref = includeList.get(i);
			if( ref.getReferenceSchema() != null ){
	            // An include usually shares the including schema's namespace, which is then
	            // already in the map, so it is not recursed into.
	            XsSchema xsschema2 = (XsSchema)referencedSchemas.get(ref.getReferenceSchema().getTargetNamespace());
	            if (xsschema2 == null) {
	            	referencedSchemas.put(ref.getReferenceSchema().getTargetNamespace(),ref.getReferenceSchema());
	            	buildReferenceSchemasWithoutSchemaLoc(ref.getReferenceSchema(),referencedSchemas,null);
	            }
            }

            String schemaLoc = ref.getSchemaLocation();

            if (schemaLoc != null && schemaLoc.startsWith("cis:"))
                ref.setSchemaLocation(null);

		}
		
        // This block runs only for a top-level set whose schema location does not contain cis:;
        // its directly imported, included and redefined schemas are written before the schema
        // itself.
        if (defset != null && defset.getSchemaLocation() != null && defset.getSchemaLocation().indexOf("cis:") == -1){
        	List<XsImport> imports = xsschema.getImports();
        	for(int i = 0; i < imports.size(); i++){
        		XsImport imp = imports.get(i);
        		XsSchema impSchema =  imp.getReferenceSchema();
        		if( impSchema != null ){
        			this.writeSchemaIntoWSDL(impSchema);
        		}
        	}
        	List<XsInclude> includes = xsschema.getIncludes();
        	for(int i = 0; i < includes.size(); i++){
        		XsInclude inc = includes.get(i);
        		XsSchema incSchema =  inc.getReferenceSchema();
        		if( incSchema != null ){
        			this.writeSchemaIntoWSDL(incSchema);
        		}
        	}
        	List<XsRedefine> redefines = xsschema.getRedefines();
        	for(int i = 0; i < redefines.size(); i++){
        		XsRedefine red = redefines.get(i);
        		XsSchema redSchema =  red.getReferenceSchema();
        		if( redSchema != null ){
        			this.writeSchemaIntoWSDL(redSchema);
        		}
        	}  
        }
		
		// Each visited schema is written after the schemas reached through it, so every xs:schema
		// element in types comes after those it imports.
		this.writeSchemaIntoWSDL(xsschema);
	}
	
	/**
	 * A null schema is ignored, so unresolved references add nothing to types.
	 */
	private void writeSchemaIntoWSDL(XsSchema impSchema) throws XmlException{
		if (impSchema == null)
			return; // no schema specified, likely invalid schema
		
		XsWriter xsWriter = XsWriterFactory.newInstance("DOM");
		// The schema is serialized with the WSDL namespace passed in, then parsed back and added
		// as its own xs:schema element.
		String schema = xsWriter.writeSchema(impSchema, true, true, this.wsdlNamespaceURI);
		this.typesAddSchemaStr(schema);
	}

	/**
	 * Parses the set's stored text with the APACHE reader; references are resolved through the
	 * repository against the set's schema location, and reading them is switched on so that
	 * getReferenceSchema returns loaded schemas for the recursion above.
	 */
	private XsSchema getSchema(DefinitionSet defset) throws XmlException {

        XsReader reader = XsReaderFactory.newInstance("APACHE");

        String schemaLocation = defset.getSchemaLocation();
        XmlReporter reporter = new XmlReporter();
        DefinitionsResolver dr = new RepositoryDefinitionsResolver(this.repoConn, schemaLocation,
         		defset.getNoNamespaceSchemaLocation(),reporter);
        reader.setResolver(dr);
        reader.setReporter(reporter);
        reader.setReadReferences(true);

        String schema = defset.getText();
        // Parse problems are collected in the reporter rather than checked here.
        XsSchema xsschema = reader.parseSchema(null, defset.getPath().toString(), schema);

		return xsschema;
	}



	/**
	 * Build the types segment which consists of:
	 * 1) the schemas of the reference DefinitionSets and the schemas they refer to
	 * 2) inner types built from the resource data types
	 * @throws XmlException 
	 */
	private void buildTypes() throws XmlException, IllegalArgumentException{
		// Types must exist before any schema is added, because every later add goes through
		// jdef.getTypes().
		Types types = jdef.createTypes();
		jdef.setTypes(types);

		// Reference schemas are added before the inner schema, which fixes their order in the
		// output.
		buildRefSchemasWithoutSchemaLoc(); // Add the reference defset schemas
		buildInnerSchema();
	}

	private void buildInnerSchema() throws XmlException, IllegalArgumentException{
		// One xs:schema element collects every inner type; "xs" is added to nameSpaces here so
		// that XsdWriter can prefix XSD built-in types.
		Document doc = DomUtils.newDocument();
		Element schemaElement = doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:schema");
		nameSpaces.put("xs", "http://www.w3.org/2001/XMLSchema");
		schemaElement.setAttribute("targetNamespace", this.schemaNamespaceURI);
		// Declares the schema namespace on the element under the prefix given to it in
		// writeDefNameSpaces.
		schemaElement.setAttribute(getNSAttrName(getPrefix(this.schemaNamespaceURI)), this.schemaNamespaceURI);
		schemaElement.setAttribute("elementFormDefault", "qualified");
		String defaultNamespace = this.wsdlNamespaceURI;
		// XsdWriter gets a copy of nameSpaces as it stands now; prefixes added to this class later
		// are not visible to it.
		XsdWriter xsdWriter = new XsdWriter(defaultNamespace);
		xsdWriter.putAllNameSpaces(this.nameSpaces);
		Iterator it = resources.getResourceDataTypes().keySet().iterator();
		while (it.hasNext()) {			
			// Stored in the field rather than a local so that XsdWriter.writeComplexType can see
			// which resource owns the type being written.
			resource = (Resource)it.next();
			List<DataType> dataTypes = (List<DataType>) resources.getResourceDataTypes().get(resource);
			for(DataType dt : dataTypes){
				// For a record only its element types are written, not the record itself; any
				// other type is written directly.
				if (dt instanceof RecordDataType) {
					RecordDataType dataType = (RecordDataType)dt;				
					for (int j = 0; j < dataType.getNumElements(); j++) {
						DataType partType = dataType.getElementType(j);					
						xsdWriter.writeDataType(partType, schemaElement);
					}
				} else {
					xsdWriter.writeDataType(dt, schemaElement);
				}
			}
		}
		// Wraps the finished element in a Schema extensibility element created from jdef's
		// extension registry.
		Schema jschema = (Schema) createExtElement(jdef, Types.class,
				new QName("http://www.w3.org/2001/XMLSchema", "schema"));
		jschema.setElement(schemaElement);
		jdef.getTypes().addExtensibilityElement(jschema);
	}

	private void buildMessages() {
		// Emits one message per record data type, named by the record in the target namespace,
		// with one part per record element. For example, a record with elements id and order gives
		// parts id and order, each pointing at its own data type.
		for(int i = 0; i < this.resources.getAllDataTypes().size();i++ ){			
			if (resources.getAllDataTypes().get(i) instanceof RecordDataType) {
				RecordDataType dataType = (RecordDataType)resources.getAllDataTypes().get(i);
				Message msg = jdef.createMessage();		
				msg.setQName(new QName(jdef.getTargetNamespace(), dataType.getName()));									
				for (int j = 0; j < dataType.getNumElements(); j++) {
					Part part = jdef.createPart();
					DataType partType = dataType.getElementType(j);
					part.setName(dataType.getElementName(j));
					// Subtype 14 makes the part reference an element declaration; any other
					// subtype references a type.
					if (partType.getSubType() == 14) {
						part.setElementName(new QName(partType.getNamespace(), partType.getName()));
					} else {
						part.setTypeName(new QName(partType.getNamespace(), partType.getName()));
					}					
					msg.addPart(part);
				}
				// Marks the message as defined in this document rather than only referenced.
				msg.setUndefined(false);
				jdef.addMessage(msg);
		 	}					
		}
	}

	private void buildReferenceSchema() throws XmlException, IllegalArgumentException {
		Set importedSchemas = new HashSet();

        for (Iterator defSetIt = this.referencedDefSets.iterator(); defSetIt.hasNext();) {
			DefinitionSet defset = (DefinitionSet)defSetIt.next();
            if (defset.getSubType() == -123) {

            	String schema = defset.getText();

            	XsReader reader = XsReaderFactory.newInstance("APACHE");

                if (defset.getSchemaLocation() != null && defset.getSchemaLocation().indexOf("cis:") == -1) {
                    XmlReporter reporter = new XmlReporter();
                    DefinitionsResolver dr = new RepositoryDefinitionsResolver(this.repoConn, defset.getSchemaLocation(),
                    		defset.getNoNamespaceSchemaLocation(),reporter);
                    reader.setResolver(dr);
                    reader.setReporter(reporter);
                    reader.setReadReferences(true);
                } else {
                    reader.setReadReferences(false);
                }

                XsSchema xsschema = reader.parseSchema(null, defset.getPath().toString(), schema);


                for (Iterator importIt = xsschema.getImports().iterator(); importIt.hasNext();) {
                    XsReference ref = (XsReference) importIt.next();
                    String schemaLoc = ref.getSchemaLocation();
                    if (schemaLoc != null && schemaLoc.startsWith("cis:"))
                        ref.setSchemaLocation(null);
                }
                if (defset.getSchemaLocation() != null && defset.getSchemaLocation().indexOf("cis:") == -1){
                	List<XsImport> imports = xsschema.getImports();
                	for(int i = 0; i < imports.size(); i++){
                		XsImport imp = imports.get(i);
                		XsSchema impSchema =  imp.getReferenceSchema();
                		typesAddXsSchema(impSchema);
                	}
                	List<XsInclude> includes = xsschema.getIncludes();
                	for(int i = 0; i < includes.size(); i++){
                		XsInclude inc = includes.get(i);
                		XsSchema incSchema =  inc.getReferenceSchema();
                		typesAddXsSchema(incSchema);
                	}
                	List<XsRedefine> redefines = xsschema.getRedefines();
                	for(int i = 0; i < redefines.size(); i++){
                		XsRedefine red = redefines.get(i);
                		XsSchema redSchema =  red.getReferenceSchema();
                		typesAddXsSchema(redSchema);
                	}
                }
        		typesAddXsSchema(xsschema);
            }
        }
	}

	private void buildSecuritySchema() throws XmlException {
    	try {
			String schema = new String(BuiltInResourceLoader.readResourceContents("/com/telrator/server/api/ws/security/security.xsd"));
			typesAddSchemaStr(schema);
		} catch (Exception e) {
			throw new XmlException(e);
		}
	}

	private void buildConcrete(PortType portType, Map<String, PathTypeSubtype> procedurePathMap){
		// Names are derived from the port type, e.g. port type Orders gives OrdersBinding and
		// OrdersService in the target namespace.
		String portTypeName = portType.getQName().getLocalPart();
		QName bindingQName = new QName(jdef.getTargetNamespace(), esc(portTypeName) + "Binding");
		QName serviceQName = new QName(jdef.getTargetNamespace(), esc(portTypeName) + "Service");
		String debugPortName = "debug";
		String localPortName = "local";
		
		
		// Extension elements for the binding and its operations are created in the shared scratch
		// document.
		final Document doc = getExtensionDocument();
		
		
			final Binding binding = jdef.createBinding();
			binding.setUndefined(false);
			binding.setPortType(portType);
			binding.setQName(bindingQName);
			jdef.addBinding(binding);	
			// Attaches a cis binding marker with no attributes.
			addExtElement(doc, CIS_BINDING, binding, jdef);
			// Each operation must have an entry under its exact name in procedurePathMap; a
			// missing entry leaves pathType null and the next line throws.
			for (Object operation : portType.getOperations()) {
				Operation joperation = (Operation)operation;
				BindingOperation bo = jdef.createBindingOperation();
				bo.setName(joperation.getName());
				bo.setOperation(joperation);
				binding.addBindingOperation(bo);
				PathTypeSubtype pathType = procedurePathMap.get(joperation.getName());
				String pathString = pathType.getPath().toString();
				String typeString = ConvertApi.convertMetadataTypeToTypeString(pathType.getType());
				// Records the procedure's XML-escaped repository path and its metadata type string
				// on the binding operation.
				addExtElement(doc, CIS_OPERATION, bo, jdef,
						"resource", StringUtil.escapeStr4XML(pathString),
						"type", typeString);
			}
		
			// One service with two ports, debug and local, both on the same binding; each carries
			// its own name in the CIS_PORT extension attribute, and neither gets a SOAP address.
			final Service service = jdef.createService();
			service.setQName(serviceQName);
			final Port debugPort = jdef.createPort();
			debugPort.setBinding(binding);
			debugPort.setExtensionAttribute(CIS_PORT, debugPortName);
			debugPort.setName(debugPortName);
			service.addPort(debugPort);
			final Port localPort = jdef.createPort();
			localPort.setBinding(binding);
			localPort.setName(localPortName);
			localPort.setExtensionAttribute(CIS_PORT, localPortName);
			service.addPort(localPort);
			jdef.addService(service);
		
	}

	/**
	 * The varargs are read as name/value pairs: the loop steps i once more inside the body to
	 * reach each value, so ("a","1","b","2") sets a="1" and b="2", and an odd count runs past the
	 * array and throws.
	 */
	void addExtElement(Document doc, QName name, ElementExtensible element, Definition def, String ... attr) {
		Element ele = doc.createElementNS(name.getNamespaceURI(), name.getLocalPart() );
		ele.setPrefix("cis");
		if(attr != null){
			for(int i=0;i< attr.length;i++){
				String s = attr[i];
				i++;
				ele.setAttribute(s, attr[i]);
			}
		}
		// Re-declares the cis prefix for this namespace on every call; the element itself is added
		// as non-required.
		def.addNamespace("cis", name.getNamespaceURI());
		UnknownExtensibilityElement extEle = new UnknownExtensibilityElement();
		extEle.setElementType(name);
		extEle.setRequired(Boolean.FALSE);
		extEle.setElement(ele);
		element.addExtensibilityElement(extEle);
	}

	/**
	 * Build the wsdl portType.
	 * @param dataType
	 * @return the port type added to the definition
	 * @throws XmlException
	 */
	private PortType buildPortType(RecordDataType dataType) throws XmlException {

		PortType portType = jdef.createPortType();
		portType.setUndefined(false);
		portType.setQName(new QName(this.wsdlNamespaceURI, esc(dataType.getName())));
		jdef.addPortType(portType);

		for (int i = 0; i < dataType.getNumElements(); i++) {
			Operation operation = jdef.createOperation();
			operation.setName(dataType.getElementName(i));
			operation.setUndefined(false);
			portType.addOperation(operation);

			RecordDataType operationType = (RecordDataType)dataType.getElementType(i);
			boolean processedOutput = false;
			for (int j = 0; j < operationType.getNumElements(); j++) {

				// The qualified-name string is parsed by QName.valueOf, so it must follow the
				// {namespace}local form to match the message QNames built in buildMessages.
				QName messageName = QName.valueOf(operationType.getElementType(j).getQualifiedNameString());
				if (operationType.getElementDirection(j) == 1) {
					Input input = jdef.createInput();
					input.setMessage(jdef.getMessage(messageName));
					operation.setInput(input);
				} else if (operationType.getElementDirection(j) == 4) {
					// the first output is the operation output, any further ones are faults
					if (processedOutput) {
						Fault fault = jdef.createFault();
						fault.setMessage(jdef.getMessage(messageName));
						fault.setName(messageName.getLocalPart());
						operation.addFault(fault);
					} else {
						processedOutput = true;
						Output output = jdef.createOutput();
						output.setMessage(jdef.getMessage(messageName));
						operation.setOutput(output);
					}
				}
			}

		}
		return portType;
	}

	/**
	 * Returns null for a null or empty URI, so addNameSpace2Def declares nothing for it; otherwise
	 * a fresh URI costs one increment, e.g. the third unknown URI gets ns3.
	 */
	private String generatePrefix(String nameSpaceURI) {
		if (nameSpaceURI == null || nameSpaceURI.length() < 1)
			return null;

		String prefix = KNOWN_PREFIX_MAPPINGS.get(nameSpaceURI);
		if(prefix != null) {
			return prefix;
		}

		prefix = getPrefix(nameSpaceURI);
		if(prefix != null) {
			return prefix;
		}

		return "ns"+(++prefixId);
	}

	/**
	 * Writes the same pair to jdef and to nameSpaces, keeping the two in step.
	 */
	private void addNameSpace2Def(String prefix, String nameSpaceURI) {
		if (prefix == null || nameSpaceURI == null
				|| nameSpaceURI.length() < 1)
			return; // no nameSpace

		jdef.addNamespace(prefix, nameSpaceURI);
		nameSpaces.put(prefix, nameSpaceURI);
	}

	/**
	 * Reverse lookup in nameSpaces; if several prefixes share the URI, whichever the HashMap
	 * yields first is returned, and an unmapped URI gives null.
	 */
	private String getPrefix(String nameSpaceURI) {
		Iterator<String> it;
		String key;
		if (nameSpaces.containsValue(nameSpaceURI) == false)
			return null;

		for (it =  nameSpaces.keySet().iterator(); it.hasNext();) {
			key = (String) it.next();
			if (nameSpaces.get(key).equals(nameSpaceURI))
				return key;
		}
		return null;
	}

    /**
     * Failures are logged and rethrown as XmlException.
     */
    private ExtensibilityElement createExtElement(Definition def, @SuppressWarnings("rawtypes") Class clasz, QName qname)
		throws XmlException {

    	try {
		return def.getExtensionRegistry().createExtension(clasz, qname);
    	} catch (WSDLException e) {
    			logger.log("Error generating WSDL, createExtElement.", e);
            throw new XmlException(e);
    	}
    }

	/**
	 * Null means nothing to add; unlike writeSchemaIntoWSDL, the schema is written without the
	 * WSDL namespace argument.
	 */
	private void typesAddXsSchema(XsSchema xsSchema) throws XmlException{
		if( xsSchema == null )
			return; // does not have schema
		XsWriter xsWriter = XsWriterFactory.newInstance("DOM");
		String schema = xsWriter.writeSchema(xsSchema);
		typesAddSchemaStr(schema);
	}

	/**
	 * Parses the schema text back into DOM and adds it as a separate xs:schema extensibility
	 * element, so each call adds one more schema to types.
	 */
	private void typesAddSchemaStr(String schema) throws XmlException{
		org.w3c.dom.Element element = DomUtils.parse(schema, true, false, null).getDocumentElement();
		Schema jschema = (Schema) createExtElement(jdef, Types.class,new QName("http://www.w3.org/2001/XMLSchema", "schema"));
		jschema.setElement(element);
		jdef.getTypes().addExtensibilityElement(jschema);		
	}
	
	/**
	 * Non-static inner class: it reads the outer jdef and resource and calls esc, while keeping
	 * its own copy of the namespace map for prefix lookups.
	 */
	class XsdWriter {

		Schema jschema;
		Map<String,String> nameSpaces = new HashMap<String,String>();
		/**
		 * Namespace given to unqualified ref targets in writeRecordElement; buildInnerSchema
		 * passes the WSDL namespace.
		 */
		String defaultNameSpace;

		public void setSchema(Schema parent) {
			this.jschema = parent;
		}

		public XsdWriter(String defaultNameSpace) {
			this.defaultNameSpace = defaultNameSpace;
		}

	    /**
	     * A type of base type 269 is first replaced by its schema data type. Subtype 14 then
	     * becomes an element declaration and any other complex type a complexType; simple types of
	     * other subtypes write nothing.
	     */
	    public void writeDataType(DataType dataType, Element parentElement) throws XmlException{
	    	if (dataType.getBaseType() == 269)
	    		dataType = ((XmlDataType)dataType).getSchemaDataType();

	    	if( dataType.getSubType() == 14)
	    		writeElement(dataType,parentElement);
	    	else if( dataType.isComplex() ){
	    		writeComplexType((RecordDataType)dataType,parentElement);
	    	}
	    }

	    /**
	     * Each entry of the decoded index record names an index of the table, which must exist
	     * there; only primary-key indexes produce a composite:primaryKey with one column child per
	     * column, whose name is XML-escaped and whose column attribute is the SQL name converted
	     * to an XML name.
	     */
	    private void writePrimaryKey(final Table table, final Element view, final RecordDataType indexs){
	    	for(RecordElement ire : indexs.getElements()){
	    		Index index = table.getIndex(ire.getName());
	    		if(index.isPrimaryKey()){
			    	Element primaryElement = view.getOwnerDocument().createElementNS("http://www.telrator.com/schemaext/reference/2009 ", "primaryKey");
			    	primaryElement.setPrefix("composite");
			    	primaryElement.setAttribute("name", index.getName());
			    	for(RecordElement cre : ((RecordDataType)ire.getDataType()).getElements()){
				    	Element column = view.getOwnerDocument().createElementNS("http://www.telrator.com/schemaext/reference/2009 ", "column");
				    	column.setAttribute("name", StringUtil.escapeStr4XML(cre.getName()));
				    	column.setAttribute("column", SqlXmlUtil.sqlNameToXmlName(cre.getName(), false, new char[0]));
				    	primaryElement.appendChild(column);
			    	}
			    	view.appendChild(primaryElement);
	    		}
	    	}
	    }

	    /**
	     * The record elements' namespace fields carry the references here: an entry's namespace
	     * becomes foreignTable and each column's namespace becomes foreignColumn.
	     */
	    private void writeForeignKey(final Element view, final RecordDataType foreignkey){
	    	for(RecordElement fre : foreignkey.getElements()){
		    	Element fkElement = view.getOwnerDocument().createElementNS("http://www.telrator.com/schemaext/reference/2009 ", "foreignKey");
		    	fkElement.setPrefix("composite");
		    	fkElement.setAttribute("name", fre.getName());
		    	fkElement.setAttribute("foreignTable", fre.getNamespace());
		    	for(RecordElement cre : ((RecordDataType)fre.getDataType()).getElements()){
			    	Element column = view.getOwnerDocument().createElementNS("http://www.telrator.com/schemaext/reference/2009 ", "column");
			    	column.setPrefix("composite");
			    	column.setAttribute("name", StringUtil.escapeStr4XML(cre.getName()));
			    	column.setAttribute("column", SqlXmlUtil.sqlNameToXmlName(cre.getName(), false, new char[0]));
			    	column.setAttribute("foreignColumn", cre.getNamespace());
			    	fkElement.appendChild(column);
		    	}
		    	view.appendChild(fkElement);
	    	}
	    }

	    /**
	     * Writes every index from the same decoded record, including a primary-key index that
	     * writePrimaryKey has already written, with unique set to true or false.
	     */
	    private void writeIndex(final Table table, final Element view, final RecordDataType indexs){
	    	for(RecordElement ire : indexs.getElements()){
	    		Index index = table.getIndex(ire.getName());
				Element indexElement = view.getOwnerDocument().createElementNS("http://www.telrator.com/schemaext/reference/2009 ", "index");
				indexElement.setPrefix("composite");
				indexElement.setAttribute("name", index.getName());
				indexElement.setAttribute("unique", index.isUnique()? "true" : "false");
		    	for(RecordElement cre : ((RecordDataType)ire.getDataType()).getElements()){
			    	Element column = view.getOwnerDocument().createElementNS("http://www.telrator.com/schemaext/reference/2009 ", "column");
			    	column.setPrefix("composite");
			    	column.setAttribute("name", StringUtil.escapeStr4XML(cre.getName()));
			    	column.setAttribute("column", SqlXmlUtil.sqlNameToXmlName(cre.getName(), false, new char[0]));
				    indexElement.appendChild(column);
		    	}
		    	view.appendChild(indexElement);
	    	}
	    }

	    /**
	     * A null name produces an anonymous complexType, as used for inline records. Elements of
	     * category 1 become attributes, appended after the sequence; all others go into the
	     * sequence.
	     */
	    private void writeComplexType(final RecordDataType dataType, final Element parentElement) throws XmlException{
	    	
	    	final String name = dataType.getName();
	    	final Element complexElement = parentElement.getOwnerDocument().createElementNS("http://www.w3.org/2001/XMLSchema", "complexType");
	    	complexElement.setPrefix("xs");
	    	if (name != null) {
	    		complexElement.setAttribute("name", esc(name));
	    	}
	    	if(dataType.getNumElements() > 0){
	    	    try {
			    // Annotations are added only when the current resource is a Table and the type is
			    // that table's row type, e.g. table Customers with type CustomersRow; the
			    // composite namespace is declared on jdef only once.
			    if(resource instanceof Table && dataType.getName().equals(resource.getName()+"Row") ){		
				    if(StringUtil.isBlank(jdef.getNamespace("composite") )) {
						jdef.addNamespace("composite", "http://www.telrator.com/schemaext/reference/2009 ");
				    }
				    final Table table = (Table)resource;
			    	Element annotation = complexElement.getOwnerDocument().createElementNS("http://www.w3.org/2001/XMLSchema", "annotation");
			    	annotation.setPrefix("xs");
	    			Element appinfo = annotation.getOwnerDocument().createElementNS("http://www.w3.org/2001/XMLSchema", "appinfo");
	    			appinfo.setPrefix("xs");
	    			Element view = appinfo.getOwnerDocument().createElementNS("http://www.telrator.com/schemaext/reference/2009 ", "view");
	    			view.setPrefix("composite");
                    // use the repository path rather than the resource name, XML escaped
	    			view.setAttribute("name", StringUtil.escapeStr4XML(table.getPath().toString()));
				    if(resource.getAttribute("indexData") != null) {
					// The index attribute is stored as bytes and decoded into a record type;
					// primary keys and indexes are both written from this one record.
					final RecordDataType rdt = (RecordDataType)BinaryDataTypeCoder.decode((byte[])resource.getAttribute("indexData"));
		    		writePrimaryKey(table, view, rdt);
		    		writeIndex(table, view, rdt);
				    }	
				    if(resource.getAttribute("foreignKeyData") != null) {
					final RecordDataType rdt = (RecordDataType)BinaryDataTypeCoder.decode((byte[])resource.getAttribute("foreignKeyData"));
		    		writeForeignKey(view, rdt);
				    }	
	    			appinfo.appendChild(view);
	    			annotation.appendChild(appinfo);
	    			complexElement.appendChild(annotation);
	    	    }	
	    	    } catch (Exception e) {
		    		logger.log("Error generating view WSDL, create annotation.", e);
		            throw new XmlException(e);
	    	    }			    			    	
			Element sequenceElement = complexElement.getOwnerDocument().createElementNS("http://www.w3.org/2001/XMLSchema", "sequence");
			sequenceElement.setPrefix("xs");
	                 
			for (int i = 0; i < dataType.getNumElements(); i++) {
				if (dataType.getElementCategory(i) != 1) {
					writeRecordElement(dataType.getElement(i), sequenceElement);
				}
			}
			complexElement.appendChild(sequenceElement);
	    	}
			// The attribute loop runs even when there are no elements, and then adds nothing;
			// attribute types are mapped to XSD types and prefixed through the copied namespace
			// map.
			for (int i = 0; i < dataType.getNumElements(); i++) {				
				if (dataType.getElementCategory(i) == 1) {
					Element attributeElement = parentElement.getOwnerDocument().createElementNS("http://www.w3.org/2001/XMLSchema", "attribute");
					attributeElement.setPrefix("xs");
					attributeElement.setAttribute("name", dataType.getElementName(i));
					attributeElement.setAttribute("type", getPrefixedName(QName.valueOf(XsdDataTypes.getXsdType(dataType.getElementType(i)).toString())));
		                    complexElement.appendChild(attributeElement);
					}
	            }

			parentElement.appendChild(complexElement);	    	
	    }

	    /**
	     * Writes a named global element with an anonymous complexType. A simple type must be an
	     * XmlDataType, otherwise UnsupportedOperationException, and gets an empty complexType; so
	     * does a record with no elements. A record with elements gets a sequence plus attributes,
	     * split by category 1 as in writeComplexType, but without table annotations.
	     */
	    private void writeElement(DataType dataType,Element parentElement)  throws XmlException{

	        if( dataType.isSimple() ){ // simple type
	        	if(!(dataType instanceof XmlDataType))
	        		throw new UnsupportedOperationException();

				Element element = parentElement.getOwnerDocument().createElementNS("http://www.w3.org/2001/XMLSchema", "element");
				element.setPrefix("xs");
				element.setAttribute("name", dataType.getName());

				Element complexElement = element.getOwnerDocument().createElementNS("http://www.w3.org/2001/XMLSchema", "complexType");    	
				complexElement.setPrefix("xs"); 
				element.appendChild(complexElement);
				parentElement.appendChild(element);

	        } else {  // record type
	            RecordDataType rdt = (RecordDataType)dataType;
	            if (rdt.getNumElements() == 0) {

					Element element = parentElement.getOwnerDocument().createElementNS("http://www.w3.org/2001/XMLSchema", "element");
					element.setPrefix("xs");
					element.setAttribute("name", dataType.getName());

					Element complexType = element.getOwnerDocument().createElementNS("http://www.w3.org/2001/XMLSchema", "complexType");
					complexType.setPrefix("xs");
					element.appendChild(complexType);
					parentElement.appendChild(element);

	            } else {

					Element element = parentElement.getOwnerDocument().createElementNS("http://www.w3.org/2001/XMLSchema", "element");
					element.setPrefix("xs");
					element.setAttribute("name", dataType.getName());

					Element complexElement = element.getOwnerDocument().createElementNS("http://www.w3.org/2001/XMLSchema", "complexType");    	
					complexElement.setPrefix("xs");

					Element sequenceElement = complexElement.getOwnerDocument().createElementNS("http://www.w3.org/2001/XMLSchema", "sequence");     
					sequenceElement.setPrefix("xs");

					for (int i = 0; i < rdt.getNumElements(); i++) {
						if (rdt.getElementCategory(i) != 1) {
							writeRecordElement(rdt.getElement(i), sequenceElement);
						}
					}
					complexElement.appendChild(sequenceElement);

					for (int i = 0; i < rdt.getNumElements(); i++) {				
						if (rdt.getElementCategory(i) == 1) {
							Element attrElement = parentElement.getOwnerDocument().createElementNS("http://www.w3.org/2001/XMLSchema", "attribute");
							attrElement.setPrefix("xs");
							attrElement.setAttribute("name", rdt.getElementName(i));
							attrElement.setAttribute("type", getPrefixedName(QName.valueOf(XsdDataTypes.getXsdType(rdt.getElementType(i)).toString())));
		                    complexElement.appendChild(attrElement);
						}
		            }
					element.appendChild(complexElement);
					parentElement.appendChild(element);
	            }
	        }
	    }

	    /**
	     * The type name comes from the XSD mapping for simple types, else from the qualified name,
	     * falling back to the plain name. Three shapes follow: a ref for subtype 14 with a
	     * reference definition set, a name plus type when a type name exists, and otherwise a bare
	     * name with any record written inline.
	     */
	    private void writeRecordElement(final RecordElement recordElement, final Element sequenceElement) throws XmlException{

	    	String typeName = null;

	    	final DataType dataType = recordElement.getDataType();
	        if (dataType != null){
				if (dataType.isSimple())
				    typeName = XsdDataTypes.getXsdType(dataType).toString();
				else {
				    typeName =  dataType.getQualifiedNameString();
				     if (typeName == null)
					typeName = dataType.getName();
				}
	        }

			Element element = sequenceElement.getOwnerDocument().createElementNS("http://www.w3.org/2001/XMLSchema", "element");
			element.setPrefix("xs");
			sequenceElement.appendChild(element);

			// Occurrence bounds equal to 1 are omitted; Integer.MAX_VALUE becomes unbounded, so
			// min 0 and max MAX_VALUE give minOccurs="0" maxOccurs="unbounded".
			String maxOccurs = recordElement.getMaxOccurs() == Integer.MAX_VALUE ? "unbounded" : Integer.toString(recordElement.getMaxOccurs());
			String minOccurs = Integer.toString(recordElement.getMinOccurs());
			if (dataType != null && dataType.getSubType() == 14 && dataType.getReferenceDefinitionSet() != null) {

			    QName type = QName.valueOf(typeName);
			    // An unqualified ref target is placed in defaultNameSpace when one is set, so that
			    // it receives a prefix.
			    if (StringUtil.isBlank(type.getNamespaceURI()) && !StringUtil.isBlank(defaultNameSpace))
			    	type = new QName( defaultNameSpace ,type.getLocalPart());

			    element.setAttribute("ref",getPrefixedName(type));
			    if( !"1".equals(minOccurs))
			    	element.setAttribute("minOccurs", minOccurs);
			    if( !"1".equals(maxOccurs) )
			   		element.setAttribute("maxOccurs", maxOccurs);

			}  else if (typeName != null) {

			    element.setAttribute("name", recordElement.getName());

				QName type = QName.valueOf(typeName);
				element.setAttribute("type",getPrefixedName(type));

			    if( !"1".equals(minOccurs))
			    	element.setAttribute("minOccurs", minOccurs);
			    if( !"1".equals(maxOccurs) )
			   		element.setAttribute("maxOccurs", maxOccurs);
			    // nillable is written only for the name forms, never on a ref.
			    if (recordElement.isNullable() == 1) {
					element.setAttribute("nillable", "true");
			    }
			} else {
				
			    element.setAttribute("name", recordElement.getName());
			    if( !"1".equals(minOccurs) )
			    	element.setAttribute("minOccurs", minOccurs);
			    if( !"1".equals(maxOccurs) )
			   		element.setAttribute("maxOccurs", maxOccurs);
			    if (recordElement.isNullable() == 1) {
					element.setAttribute("nillable", "true");
			    }

			    // Unnamed (anonymous record) types with no ref def set - write them here to the output
			    if (dataType instanceof RecordDataType) {
					// A record type reached here lacks both names, so writeDataType nests its
					// definition inside this element.
					writeDataType(dataType, element);
			    }
			}
	    }

		/**
		 * Copies the entries, so later changes to the caller's map are not seen.
		 */
		public void putAllNameSpaces(Map<String,String> nameSpaces) {
			this.nameSpaces.putAll(nameSpaces);
		}
		
		/**
		 * A QName without a namespace yields its bare local part; otherwise prefix:local, e.g. the
		 * XSD namespace with local part string gives xs:string, because buildInnerSchema maps xs
		 * to it.
		 */
		public String getPrefixedName(QName qname) throws XmlException{
			if (qname.getNamespaceURI().length() > 0){
			    return getPrefixedName(qname.getNamespaceURI(),qname.getLocalPart());
		    } else {
		    	return qname.getLocalPart();
		    }
		}

		/**
		 * Returns null when the URI has no prefix in the copied map; if several prefixes map to
		 * it, the last one met in iteration order is used.
		 */
		private String getPrefixedName(String nameSpaceURI, String localName) throws XmlException {
			Iterator<String> it;
			String key;
			String prefix = null;
			if(this.nameSpaces.containsValue(nameSpaceURI) == false)
				return null;

			for (it =  nameSpaces.keySet().iterator(); it.hasNext();) {
				key = (String) it.next();
				if (this.nameSpaces.get(key).equals(nameSpaceURI))
					prefix = key;
			}
			if (prefix == null)
				throw new XmlException(new Exception("There is no nameSpace:"+nameSpaceURI));
			return prefix + ":" + localName;
		}
	}

	@Override
	public String getWsdlNamespaceURI() {
		return wsdlNamespaceURI;
	}

	@Override
	public void setWsdlNamespaceURI(String wsdlNamespaceURI) {
		this.wsdlNamespaceURI = wsdlNamespaceURI;
	}
	
	public void test(PathTypeSubtype[] pathTypes, String wsdlNamespaceURI, String portTypeName){
		try {
			WSDLSchemaExtractor extractor = new WSDLSchemaExtractor();
			extractor.createSchemaFile("C:/dev/test/"+pathTypes[0].getPath().toUrlString()+".wsdl", this.generateWSDL(pathTypes, wsdlNamespaceURI,portTypeName));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
