package com.telrator.server.api.ws.resource;
import com.telrator.common.api.AbstractCoder;
import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.ApiModel;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.cache.CacheConstants;
import com.telrator.common.primitives.StringPrimitives;
import com.telrator.common.repository.DefinitionSetSource;
import com.telrator.data.DataType;
import com.telrator.data.Value;
import com.telrator.data.ValueFactory;
import com.telrator.server.api.core.ApiSqlDefinition;
import com.telrator.server.api.core.ResourceCacheConfigInfo;
import com.telrator.server.api.ws.common.CommonCoder;
import com.telrator.server.repository.Connector;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.RepositoryDefinitionsResolver;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlReporter;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.util.DefinitionsResolver;
import com.telrator.xml.wsdl.WsdlDefinitions;
import com.telrator.xml.wsdl.WsdlImport;
import com.telrator.xml.wsdl.WsdlReader;
import com.telrator.xml.wsdl.WsdlReaderFactory;
import com.telrator.xml.xs.XsReader;
import com.telrator.xml.xs.XsReaderFactory;
import com.telrator.xml.xs.XsReference;
import com.telrator.xml.xs.XsSchema;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Provides coding and decoding facilities for the Resources WS classes.
 * <p>
 * Given an XmlReader, you can read XML data from the stream and convert that into internal java classes.
 * <p>
 * There is also a set of write methods so you can write the internal java classes to XML via an XmlWriter.
 */
public class ResourceCoder extends AbstractCoder {


	/**
	 * Writes the cacheConfig element. Only configured is always present; the other elements depend
	 * on the flags and on which parts of cacheInfo are set.
	 */
	public static void writeResourceCacheConfig(XmlWriter writer,
			ResourceCacheConfigInfo cacheInfo) throws XmlException {
		writer.writeStartElement("cacheConfig", "http://www.telrator.com/services/system/admin/resource");
		// isConfigured, isEnabled, isAllOrNothing, isIncremental, getRefreshMode and
		// getExpirationPeriod are dereferenced directly, so they must be non-null whenever they
		// are reached.
		writer.writeElement("configured", "http://www.telrator.com/services/system/admin/resource", cacheInfo.isConfigured().toString());

		// An unconfigured cache writes only the configured flag and closes cacheConfig right away.
		if (cacheInfo.isConfigured() == Boolean.FALSE) {
			writer.writeEndElement("cacheConfig", "http://www.telrator.com/services/system/admin/resource");
			return;
		}

		writer.writeElement("enabled", "http://www.telrator.com/services/system/admin/resource", cacheInfo.isEnabled().toString());
		if (!StringPrimitives.isNullOrEmpty(cacheInfo.getCachePolicy()))
			writer.writeElement("cachePolicy", "http://www.telrator.com/services/system/admin/resource", cacheInfo.getCachePolicy());
		writer.writeElement("allOrNothing", "http://www.telrator.com/services/system/admin/resource", cacheInfo.isAllOrNothing().toString());
		writer.writeElement("incremental", "http://www.telrator.com/services/system/admin/resource", cacheInfo.isIncremental().toString());

		// storage element
		writer.writeStartElement("storage", "http://www.telrator.com/services/system/admin/resource");
		writer.writeElement("mode", "http://www.telrator.com/services/system/admin/resource", cacheInfo.getStorageMode());
		if (cacheInfo.getStorageSourcePath() != null)
			writer.writeElement("storageDataSourcePath", "http://www.telrator.com/services/system/admin/resource", cacheInfo.getStorageSourcePath());
		if (cacheInfo.getBucketInfo() != null) {
			ResourceCacheConfigInfo.BucketInfo bucketInfo = cacheInfo.getBucketInfo();
			writer.writeElement("bucketMode", "http://www.telrator.com/services/system/admin/resource", bucketInfo.bucketMode.toString());
			// bucketProperties is written only for AUTO_GEN; prefix and numBuckets are always
			// written inside it, while catalog and schema are written only when set.
			if (bucketInfo.bucketMode == CacheConstants.BucketMode.AUTO_GEN) {
				writer.writeStartElement("bucketProperties", "http://www.telrator.com/services/system/admin/resource");
				if (bucketInfo.catalog != null)
					writer.writeElement("bucketCatalog", "http://www.telrator.com/services/system/admin/resource", bucketInfo.catalog);
				if (bucketInfo.schema != null)
					writer.writeElement("bucketSchema", "http://www.telrator.com/services/system/admin/resource", bucketInfo.schema);
				writer.writeElement("bucketPrefix", "http://www.telrator.com/services/system/admin/resource", bucketInfo.prefix);
				writer.writeElement("numBuckets", "http://www.telrator.com/services/system/admin/resource", String.valueOf(bucketInfo.numBuckets));
				writer.writeEndElement("bucketProperties", "http://www.telrator.com/services/system/admin/resource");
			}
			// dropCreateIdx is written only when bucket info is present, even if it is set
			// otherwise.
			if (cacheInfo.getDropCreateIdx() != null)
				writer.writeElement("dropCreateIdx", "http://www.telrator.com/services/system/admin/resource", String.valueOf(cacheInfo.getDropCreateIdx()));
		}

		// storage source list
		if (cacheInfo.getDatabaseStorageMap() != null) {
			writer.writeStartElement("storageTargets", "http://www.telrator.com/services/system/admin/resource");
			Map<String,String> targets = cacheInfo.getDatabaseStorageMap();
			for (Map.Entry<String, String> e : targets.entrySet()) {
				writer.writeStartElement("entry", "http://www.telrator.com/services/system/admin/resource");
				writer.writeElement("targetName", "http://www.telrator.com/services/system/admin/resource", e.getKey());
				writer.writeElement("path", "http://www.telrator.com/services/system/admin/resource", e.getValue());
				// Every storage target entry is reported with type TABLE, regardless of the map
				// value.
				writer.writeElement("type", "http://www.telrator.com/services/system/admin/resource", "TABLE");
				writer.writeEndElement("entry", "http://www.telrator.com/services/system/admin/resource");
			}
			writer.writeEndElement("storageTargets", "http://www.telrator.com/services/system/admin/resource");
		}

		// end storage element
		writer.writeEndElement("storage", "http://www.telrator.com/services/system/admin/resource");

		writer.writeStartElement("refresh", "http://www.telrator.com/services/system/admin/resource");
		writer.writeElement("mode", "http://www.telrator.com/services/system/admin/resource", cacheInfo.getRefreshMode());

		// The schedule element is written only for SCHEDULED refresh mode, compared
		// case-insensitively.
		if (cacheInfo.getRefreshMode().equalsIgnoreCase("SCHEDULED")) {
			writer.writeStartElement("schedule", "http://www.telrator.com/services/system/admin/resource");

			String mode = cacheInfo.getRefreshScheduleMode();
			writer.writeElement("mode", "http://www.telrator.com/services/system/admin/resource", mode);
			writeElementUnlessNull(writer, "startTime", "http://www.telrator.com/services/system/admin/resource", cacheInfo.getStartTime());

			if (mode != null) {
				// The schedule mode is compared case-sensitively. CALENDAR writes period and
				// count, INTERVAL writes interval, and any other or null mode writes only mode and
				// startTime.
				if (mode.equals("CALENDAR")) {
					writer.writeElement("period", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertSchedulePeriodToString(cacheInfo.getRefreshSchedulePeriod()));
					writer.writeElement("count", "http://www.telrator.com/services/system/admin/resource", "" + cacheInfo.getRefreshScheduleCount());
				} else if (mode.equals("INTERVAL")) {
					writer.writeElement("interval", "http://www.telrator.com/services/system/admin/resource", "" + cacheInfo.getRefreshScheduleInterval());
				}
			}

			writer.writeEndElement("schedule", "http://www.telrator.com/services/system/admin/resource");
		}
		writer.writeEndElement("refresh", "http://www.telrator.com/services/system/admin/resource");

		writer.writeElement("expirationPeriod", "http://www.telrator.com/services/system/admin/resource", cacheInfo.getExpirationPeriod().toString());

		if (cacheInfo.getFirstRefreshCallback() != null) {
			writer.writeElement("firstRefreshCallback", "http://www.telrator.com/services/system/admin/resource", cacheInfo.getFirstRefreshCallback());
		}
		if (cacheInfo.getSecondRefreshCallback() != null) {
			writer.writeElement("secondRefreshCallback", "http://www.telrator.com/services/system/admin/resource", cacheInfo.getSecondRefreshCallback());
		}

		writer.writeElement("clearRule", "http://www.telrator.com/services/system/admin/resource", ConvertApi.convertClearRuleToXsd(cacheInfo.getClearRule()));

		writer.writeEndElement("cacheConfig", "http://www.telrator.com/services/system/admin/resource");
	}

	private static void writeSourceDocument(XmlWriter writer, DefinitionSet defset)
			throws XmlException {

		// parseFailed stays false for any subtype other than the two handled below, so such
		// definition sets write nothing at all.
		boolean parseFailed = false;
		// -124: WSDL definition set
		if (defset.getSubType() == -124) {
			// The start tag is written before parsing so that either the success branch or the
			// fallback block further down can close it; exactly one of them writes the end tag.
			writer.writeStartElement("sourceDocument", "http://www.telrator.com/services/system/admin/resource");

			//first try and parse the source.  If that fails, just write whatever text is there.
			WsdlDefinitions defs = null;
			try {
				WsdlReader reader = WsdlReaderFactory.newInstance();
				defs = reader.parseDefinitions(defset.getExternalUrl(), defset.getDefinitionSetSources());
			} catch (XmlException ex) {
				// A WSDL parse error is not propagated; the raw text is written instead by the
				// fallback block.
				parseFailed = true;
			}

			//if parsing is successful ... write out some parsed info about the source file.
			if (!parseFailed) {
				String schemaLocation = defset.getSchemaLocation();
				writeWsdlSourceDocument(writer, defs, schemaLocation);
				writer.writeEndElement("sourceDocument", "http://www.telrator.com/services/system/admin/resource");
			}

		// -123: XSD definition set
		} else if (defset.getSubType() == -123) {
			writer.writeStartElement("sourceDocument", "http://www.telrator.com/services/system/admin/resource");

			//first try and parse the source.  If that fails, just write whatever text is there.
			XsSchema schema = null;
			try {
				XsReader reader = XsReaderFactory.newInstance();
				String text = defset.getText();
				XmlReporter reporter = new XmlReporter();
				DefinitionsResolver resolver = new RepositoryDefinitionsResolver(defset.getConnection(), defset.getSchemaLocation(), defset.getNoNamespaceSchemaLocation(), reporter);
				reader.setResolver(resolver);
				
				// The canonical cis:/<path> location is passed along so schemas in the repository can be resolved.
				
				if (text != null && !"".equals(text))
				{
					// Null or empty text is treated like a parse failure, so the fallback writes
					// an empty contents element rather than parsing nothing.
					schema = reader.parseSchema(null, "cis:/" + defset.getPath().toString(), text);				
				}
				else
				{
					parseFailed = true;
				}				
			} catch (XmlException ex) {
				parseFailed = true;
			}

			//if parsing is successful ... write out some parsed info about the source file.
			if (!parseFailed) {
				String schemaLocation = defset.getSchemaLocation();
				writeXsdSourceDocument(writer, schema, schemaLocation);
				writer.writeEndElement("sourceDocument", "http://www.telrator.com/services/system/admin/resource");
			}
		}


		// Fallback for either subtype: contents is never omitted (null text becomes ""), and this
		// block closes the sourceDocument opened above.
		if (parseFailed) {
			String text = defset.getText();
			writer.writeElement("contents", "http://www.telrator.com/services/system/admin/resource", (text == null)? "" : text);
			writeElementUnlessNull(writer, "locationURI", "http://www.telrator.com/services/system/admin/resource", defset.getExternalUrl());
			writeElementUnlessNull(writer, "schemaLocation", "http://www.telrator.com/services/system/admin/resource", defset.getSchemaLocation());
			writer.writeEndElement("sourceDocument", "http://www.telrator.com/services/system/admin/resource");
		}
	}
	
	private static void writeDefinitionSetSources(XmlWriter writer, DefinitionSet defset)
			throws XmlException {
		
		List<DefinitionSetSource> sources = defset.getDefinitionSetSources();
		
		// A null list writes no sourceList element, but an empty list still writes an empty one.
		if (sources == null) 
		{
			//not required
			return;
		}

		writer.writeStartElement("sourceList","http://www.telrator.com/services/system/admin/resource");
		
		for (DefinitionSetSource source: sources) 
		{
			writer.writeStartElement("source","http://www.telrator.com/services/system/admin/resource");
			writeElementUnlessNull(writer, "location", "http://www.telrator.com/services/system/admin/resource", source.getLocation());
			writeElementUnlessNull(writer, "sourceText", "http://www.telrator.com/services/system/admin/resource", source.getSourceText());
			writer.writeEndElement("source","http://www.telrator.com/services/system/admin/resource");
		}
		
		writer.writeEndElement("sourceList","http://www.telrator.com/services/system/admin/resource");
	}

	private static void writeWsdlSourceDocument(XmlWriter writer, WsdlDefinitions defs, String schemaLocation)
			throws XmlException {
		try {
			// The stored bytes are decoded with the charset the parser recorded; an unsupported
			// charset name is rethrown as XmlException.
			writer.writeElement("contents", "http://www.telrator.com/services/system/admin/resource", new String(defs.getWsdlText(), defs.getWsdlTextCharset()));
		} catch (UnsupportedEncodingException ex) {
			throw new XmlException(ex);
		}
		writeElementUnlessNull(writer, "charset", "http://www.telrator.com/services/system/admin/resource", defs.getWsdlTextCharset());
		writeElementUnlessNull(writer, "locationURI", "http://www.telrator.com/services/system/admin/resource", defs.getLocationURL());
		writeElementUnlessNull(writer, "schemaLocation", "http://www.telrator.com/services/system/admin/resource", schemaLocation);

		List imports = defs.getImports();
		// Each import is written recursively as a full source document nested in its own
		// importedDocument element.
		if (imports != null && imports.size() > 0) {
			writer.writeStartElement("importedDocuments", "http://www.telrator.com/services/system/admin/resource");
			Iterator iter = imports.iterator();
			while (iter.hasNext()) {
				WsdlImport wImport = (WsdlImport)iter.next();
				String importedSchemaLocation = wImport.getLocation();
				WsdlDefinitions importedDefs = wImport.getDefinitions();
				writer.writeStartElement("importedDocument", "http://www.telrator.com/services/system/admin/resource");
				writeWsdlSourceDocument(writer, importedDefs, importedSchemaLocation);
				writer.writeEndElement("importedDocument", "http://www.telrator.com/services/system/admin/resource");
			}
			writer.writeEndElement("importedDocuments", "http://www.telrator.com/services/system/admin/resource");
		}
	}


	private static void writeXsdSourceDocument(XmlWriter writer, XsSchema schema, String schemaLocation)
			throws XmlException {
		try {
			writer.writeElement("contents", "http://www.telrator.com/services/system/admin/resource", new String(schema.getXsText(), schema.getXsTextCharset()));
		} catch (UnsupportedEncodingException ex) {
			throw new XmlException(ex);
		}
		writeElementUnlessNull(writer, "charset", "http://www.telrator.com/services/system/admin/resource", schema.getXsTextCharset());
		writeElementUnlessNull(writer, "targetNamespace", "http://www.telrator.com/services/system/admin/resource", schema.getTargetNamespace());
		writeElementUnlessNull(writer, "locationURI", "http://www.telrator.com/services/system/admin/resource", schema.getLocationURL());
		writeElementUnlessNull(writer, "schemaLocation", "http://www.telrator.com/services/system/admin/resource", schemaLocation);

		writeXsdSourceDependencyList(writer, schema, schema.getImports(), "importedDocuments", "importedDocument");
		writeXsdSourceDependencyList(writer, schema, schema.getIncludes(), "includedDocuments", "includedDocument");
		writeXsdSourceDependencyList(writer, schema, schema.getRedefines(), "redefinedDocuments", "redefinedDocument");
	}


	private static void writeXsdSourceDependencyList(XmlWriter writer, XsSchema host, List deps, String containerElementName, String elementName)
	throws XmlException {

		// The container element is opened lazily on the first usable reference, so no empty
		// container is written when every reference is unresolved or points back to the host.
		if (deps != null && deps.size() > 0) {
			boolean first = true;
			boolean atLeastOne = false;
			Iterator iter = deps.iterator();
			while (iter.hasNext()) {
				XsReference xsReference = (XsReference)iter.next();
				String importedSchemaLocation = xsReference.getSchemaLocation();
				XsSchema importedSchema = xsReference.getSchema();
				// References whose schema is the host object itself (identity, not equality) are
				// skipped, so a schema never nests itself.
				if (importedSchema != null && importedSchema != host) {
					if (first) {
						writer.writeStartElement(containerElementName, "http://www.telrator.com/services/system/admin/resource");
						first = false;
					}
					writer.writeStartElement(elementName, "http://www.telrator.com/services/system/admin/resource");
					writeXsdSourceDocument(writer, importedSchema, importedSchemaLocation);
					writer.writeEndElement(elementName, "http://www.telrator.com/services/system/admin/resource");
					atLeastOne = true;
				}
			}
			// Closed only when the lazy start tag above was actually written.
			if (atLeastOne) writer.writeEndElement(containerElementName, "http://www.telrator.com/services/system/admin/resource");
		}
	}

    public static ApiModel readModel(XmlReader reader, String namespace) throws XmlException {
		String modelString = null;
		String versionString = null;
		String typeString = null;

		// Children may appear in any order; a repeated element overwrites the earlier value, so
		// the last one wins.
		for (boolean hasChild = reader.firstChildElement(); hasChild; hasChild = reader.nextSiblingElement()) {

			if (namespace.equals(reader.getNamespaceURI())) {
				if ("proprietaryModel".equals(reader.getName())) {
					modelString = reader.getAllCharacters();
				}
	            else if ("version".equals(reader.getName())) {
					versionString = reader.getAllCharacters();
	            }
	            else if ("type".equals(reader.getName())) {
					typeString = reader.getAllCharacters();
	            }
	            else {
					handleUnexpectedElement(reader);
				}
			} else {
				handleUnexpectedElement(reader);
			}
		}

		// All three elements are required, and the check runs only after every child has been
		// read.
		testNullObject(modelString, "proprietaryModel", namespace);
		testNullObject(versionString, "version", namespace);
		testNullObject(typeString, "type", namespace);

		ApiModel api = new ApiModel();
		api.setModel(modelString);
		api.setVersion(versionString);
		api.setType(typeString);

		return api;
    }

    /**
     * Each child of the current element is read as one definition element. Inside a definition the
     * order matters: type must come before dataType and value, name before dataType, and dataType
     * before value, because each check looks at what has already been set.
     */
    public static List<ApiSqlDefinition> readDefinition(XmlReader reader) throws XmlException{
    	List list = new ArrayList();
    	for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
    		if (!"http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())
    				|| !"definition".equals(reader.getName())) {
    			handleUnexpectedElement(reader);
    		}
        	String nameString = null;
        	String valueString = null;
        	String type = null;
        	AttributeList attrList = new AttributeList();

        	ApiSqlDefinition def = new ApiSqlDefinition();
        	// The definition is added to the list before its children are read and is filled in
        	// place.
        	list.add(def);

    		for (boolean hasChild = reader.firstChildElement(); hasChild; hasChild = reader.nextSiblingElement()){
	    		if ("http://www.telrator.com/services/system/admin/resource".equals(reader.getNamespaceURI())) {
	    			if ("name".equals(reader.getName())) {
	    				nameString = reader.getAllCharacters();
	    			}
	    			else if ("type".equals(reader.getName())){
	    				type = reader.getAllCharacters();
	    				testNullObject(type, "type", "http://www.telrator.com/services/system/admin/resource");
	    				// Any subtype other than the three below is rejected with
	    				// IllegalArgumentException; the empty branches are the accepted values.
	    				def.setType(ConvertApi.convertSubtypeStringToMetadataSubtype(type));

	    				// only resource references (-3910), simple definitions (-3909) and resource parameters (-3907) are accepted
		    			if (def.getType() == -3910) {
		    			} else if (def.getType() == -3909){
		    			} else if (def.getType() == -3907) {
		    			} else {
		    				throw new IllegalArgumentException();
		    			}
	    			}
	    			else if ("namespace".equals(reader.getName())){
	    				def.setNamespace(reader.getAllCharacters());
	    			}
	    			else if ("dataType".equals(reader.getName())){
	    				// dataType is only allowed for simple definitions and resource parameters.
	    				// It also needs name to have appeared earlier in the element.
	    				if (def.getType() != -3909 && def.getType() != -3907){
	    					throw new IllegalArgumentException();
	    				}
	    				testNullObject(nameString, "name", "http://www.telrator.com/services/system/admin/resource");
	    				DataType datatype = CommonCoder.readDataType(reader);
	    				def.setDatatype(datatype);
	    			}
	    			else if ("value".equals(reader.getName())){
	    				// value is only allowed for simple definitions and requires dataType to
	    				// have been read first.
	    				if (def.getType() != -3909){
	    					throw new IllegalArgumentException();
	    				}
	    				testNullObject(def.getDatatype(), "dataType", "http://www.telrator.com/services/system/admin/resource");
	    				valueString = reader.getAllCharacters();
	    				// A missing character value is treated as the empty string, so the null
	    				// check just below cannot fail.
	    				if (valueString == null) valueString = "";
	    				testNullObject(valueString, "value", "http://www.telrator.com/services/system/admin/resource");
	    				/* on top of having a valueString we need the data coded */
	    				DataType datatype = def.getDatatype();
	    				// The text is converted to a typed value using the declared data type and
	    				// stored as that type's fixed value, so the type's rules govern what value
	    				// text is accepted.
	    				Value v = ValueFactory.createValue(datatype, valueString);
	    				datatype.setFixedValue(v);
	    			}
	    			else if ("annotation".equals(reader.getName())) {
	    				def.setAnnotation(reader.getAllCharacters());
	    			}
	    			else if ("attributes".equals(reader.getName())){
	    				attrList = ApiAttributeCoder.readAttributeList(reader);
	    			} else {
		    			handleUnexpectedElement(reader);
	    			}
	    		} else {
	    			handleUnexpectedElement(reader);
	    		}
	        }

			// These checks run after all children are read: type and name are always required, a
			// simple definition also needs a value, and a resource parameter also needs a
			// dataType.
			testNullObject(type, "type", "http://www.telrator.com/services/system/admin/resource");
			testNullObject(nameString, "name", "http://www.telrator.com/services/system/admin/resource");

			if (def.getType() == -3909){
				testNullObject(valueString, "value", "http://www.telrator.com/services/system/admin/resource");
			} else if (def.getType() == -3910){
				//nothing to do here
			} else if (def.getType() == -3907){
				testNullObject(def.getDatatype(), "dataType", "http://www.telrator.com/services/system/admin/resource");
			}

			// The name is applied last, only after all of these checks have passed.
			def.setName(nameString);
    	}
    	return list;
    }

	/**
	 * The connectors element is written even for an empty collection; the collection itself must
	 * not be null.
	 */
	public static void writeConnectors  (XmlWriter writer, int detailCode, Collection<Connector> connectors) throws XmlException {
		writer.writeStartElement("connectors", "http://www.telrator.com/services/system/admin/resource");
		for (Connector connector : connectors)
		{
			writeConnector(writer, detailCode, connector);
		}
		writer.writeEndElement("connectors", "http://www.telrator.com/services/system/admin/resource");

	}
}
