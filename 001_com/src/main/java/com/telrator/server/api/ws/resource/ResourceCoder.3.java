package com.telrator.server.api.ws.resource;
import com.telrator.common.api.AbstractCoder;
import com.telrator.common.api.ApiModel;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.ResourceRef;
import com.telrator.data.DataType;
import com.telrator.data.Value;
import com.telrator.server.api.ws.common.CommonCoder;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.DefinitionSet;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.SQLProcedure;
import com.telrator.server.repository.SQLScriptProcedure;
import com.telrator.server.repository.TransformProcedure;
import com.telrator.server.repository.WsOperation;
import com.telrator.server.repository.XQueryScriptProcedure;
import com.telrator.server.repository.XSLTScriptProcedure;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.xsd.XsdCoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Writes repository resources as XML in the admin resource namespace. How much is written depends
 * on detailCode and on the caller's access flags.
 */
public class ResourceCoder extends AbstractCoder
{
	static Logger logger = Logger.getLogger(ResourceCoder.class.getName());

	/**
	 * Starts empty and nothing here adds to it, so writeAttributes is given no definition
	 * attribute names to hide.
	 */
	private static final Collection<String> DEFINITION_SET_ATTRS_TO_HIDE;
	static {
		DEFINITION_SET_ATTRS_TO_HIDE = new ArrayList<String>();
	}

	/**
	 * Starts empty and nothing here adds to it, so writeAttributes is given no parameter attribute
	 * names to hide.
	 */
	private static final Collection<String> PARAMETER_ATTRS_TO_HIDE;
	static {
		PARAMETER_ATTRS_TO_HIDE = new ArrayList<String>();
	}

	private static void writeDataSourceResource(final XmlWriter writer,
	                                            final boolean hasRead,
	                                            final Resource resource)
	throws XmlException {
		// The container fields are written first, so dataSourceType follows them in the output.
		writeContainerResource(writer, hasRead, resource);
		// An explicit driverName attribute takes precedence. The path-based defaults below apply
		// only when it is absent.
		String dataSourceType = (String) resource.getAttribute("driverName");
		if( null == dataSourceType ) {
			Path p = resource.getPath();
			if( p.startsWith(NamespaceConstants.PATH_WEBSERVICES) ) {
				if( resource.getSubType() == -4000 ) {
					dataSourceType = "COMPOSITE_WEB_SERVICE";
				} else {
					dataSourceType = "COMPOSITE_SERVICE";
				}
			} else if( p.startsWith(NamespaceConstants.PATH_DATABASES) ) {
				dataSourceType = "COMPOSITE_DATABASE"; // default for folders under the databases path
			} else {
				// The element is still written, with empty content, for paths outside both
				// namespaces.
				dataSourceType = ""; // empty for any other path
			}
		}
		writer.writeElement("dataSourceType",
							"http://www.telrator.com/services/system/admin/resource",
							dataSourceType);
	}

	/**
	 * Writes each definition of a definition set, with its name, type, namespace, data type,
	 * annotation, attributes and constant value.
	 */
	private static void writeDefinitionSetResource(final XmlWriter writer,
	                                               final int detailCode,
	                                               final boolean hasRead,
	                                               final Resource resource)
	throws XmlException {
		DefinitionSet defset = (DefinitionSet) resource;
		// Definitions are written only when the caller has read access and asked for detail level
		// 2. Otherwise nothing beyond the common fields appears.
		if( hasRead && detailCode==2 ) {
			writeSourceDocument(writer, defset);
			writeDefinitionSetSources(writer, defset);
			writer.writeStartElement("definitions", "http://www.telrator.com/services/system/admin/resource");
			List defs = defset.getDefinitions();
			// Sorts the returned list in place, so definitions are emitted in their natural order.
			Collections.sort(defs);
			String defsetPath = defset.getPath().toString();
			for( Iterator ii = defs.iterator(); ii.hasNext(); ) {
				Definition def = (Definition) ii.next();
				writer.writeStartElement("definition", "http://www.telrator.com/services/system/admin/resource");
				// QName.valueOf parses the "{namespaceURI}localPart" form. For example,
				// "{urn:a}Item" gives local part "Item" and namespace "urn:a". A name without
				// braces gives an empty namespace URI, so the namespace element below is left out.
				QName qname = QName.valueOf(def.getName());
				writer.writeElement("name",
				                    "http://www.telrator.com/services/system/admin/resource",
				                    qname.getLocalPart());
				writer.writeElement("type",
				                    "http://www.telrator.com/services/system/admin/resource",
				                    ConvertApi.convertMetadataSubtypeToSubtypeString(def.getSubType()));
				if( ! "".equals(qname.getNamespaceURI()) ) {
					writer.writeElement("namespace",
					                    "http://www.telrator.com/services/system/admin/resource",
					                    qname.getNamespaceURI());
				}
				DataType dt = def.getDataType();
				if( dt != null ) {
					// don't write reference data if it's the current definition
					boolean writeReferenceInfo = true;
					// Reference info is dropped only when the data type points back at this same
					// definition in this same set. For example, a type whose reference set equals
					// defsetPath and whose reference type equals def's name is written without
					// reference data.
					if( defsetPath.equals(dt.getReferenceDefinitionSet()) &&
						def.getName()!=null && def.getName().equals(dt.getReferenceType()) ) {
						writeReferenceInfo = false;
					}
					CommonCoder.writeDataType(writer,
					                          "dataType",
					                          "http://www.telrator.com/services/system/admin/resource",
					                          dt,
					                          writeReferenceInfo);
				}
				writeElementUnlessNull(writer,
				                       "annotation",
				                       "http://www.telrator.com/services/system/admin/resource",
				                       def.getAnnotation());
				writeAttributes(writer, def, DEFINITION_SET_ATTRS_TO_HIDE);
				if( def.getSubType()==-3909 ) {
					// constants carry their value as the data type's fixed value
					Value value = (Value) def.getDataType().getFixedValue();
					writeElementUnlessNull(writer,
					                       "value",
					                       "http://www.telrator.com/services/system/admin/resource",
					                       value);
				}
				writer.writeEndElement("definition", "http://www.telrator.com/services/system/admin/resource");
			}
			writer.writeEndElement("definitions", "http://www.telrator.com/services/system/admin/resource");
		}
	}

	/**
	 * Writes link-specific fields: the target type and signature, then the target path at full
	 * detail.
	 */
	private static void writeLinkResource(final XmlWriter writer,
	                                      final int detailCode,
	                                      final boolean hasRead,
	                                      final boolean hasNonNone,
	                                      final Resource resource)
	throws XmlException {
		Link link = (Link) resource;
		// The target type and signature need only hasNonNone. The target path also needs read
		// access and detail level 2.
		if( hasNonNone ) {
			writer.writeElement("targetType",
			                    "http://www.telrator.com/services/system/admin/resource",
			                    ConvertApi.convertMetadataTypeToTypeString(link.getTargetType()));
			Dependency targetRef = Dependency.create(link);
			writeSignature(writer, targetRef);
		}
		if( hasRead && detailCode==2 ) {
			writer.writeElement("linkTargetPath",
			                    "http://www.telrator.com/services/system/admin/resource",
			                    ConvertApi.convertPathToString(link.getTargetPath()));
		}
	}

	private static void writeModelUnlessNull(final XmlWriter writer,
	                                         final String name,
	                                         byte[] array)
	throws XmlException {
		// A null array writes no element at all.
		if( array == null ) {
			return;
		}
		try {
			// The model is compressed before Base64 encoding. An IOException from compression is
			// rethrown as XmlException tagged "zip".
			array = ApiModel.compressModel(array);
		} catch (IOException e) {
			throw new XmlException(1900015, new Object[] {"zip"}, e);
		}
		String encoded = XsdCoder.encodeBase64(array);
		writeEncodedModel(writer, name, encoded);
	}

	/**
	 * Writes a model given as a string, using the same encoding as writeModelUnlessNull.
	 */
	private static void writeModel(final XmlWriter writer,
	                               final String name,
	                               final String modelString)
	throws XmlException {
		// A null model string writes no element at all.
		if( modelString == null ) {
			return;
		}
		byte[] bytes = null;
		try {
			// The string is turned into UTF-8 bytes and then goes through the same
			// compress-and-encode path as raw models.
			bytes = modelString.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new XmlException(1900015, new Object[] {"base64"}, e);
		}
		writeModelUnlessNull(writer, name, bytes);
	}

	/**
	 * Wraps an encoded model in a fixed envelope: version 1, type PROPRIETARY_MODEL, then the
	 * encoded text.
	 */
	private static void writeEncodedModel(final XmlWriter writer,
	                                      final String name,
	                                      final String encodedModelString)
	throws XmlException {
		writer.writeStartElement(name, "http://www.telrator.com/services/system/admin/resource");
		writeElementUnlessNull(writer,
				"version",
				"http://www.telrator.com/services/system/admin/resource",
				new Integer(1));
		writeElementUnlessNull(writer,
				"type",
				"http://www.telrator.com/services/system/admin/resource",
				"PROPRIETARY_MODEL");
		writeElementUnlessNull(writer,
				"proprietaryModel",
				"http://www.telrator.com/services/system/admin/resource",
				encodedModelString);
		writer.writeEndElement(name, "http://www.telrator.com/services/system/admin/resource");
	}

	/**
	 * Writes parameters and then the subtype-specific source, model and operation fields of a
	 * procedure.
	 */
	private static void writeProcedureResource(final XmlWriter writer,
	                                           final int detailCode,
	                                           final boolean hasRead,
	                                           final boolean hasNonNone,
	                                           final Resource resource)
	throws XmlException {
		Procedure proc = (Procedure) resource;
		// The parameters element is written even when there are no parameters, and then it is
		// empty. Parameters appear in index order.
		if( hasNonNone ) {
			writer.writeStartElement("parameters", "http://www.telrator.com/services/system/admin/resource");
			for( int i=0; i<proc.getNumParameters(); i++ ) {
				Parameter param = (Parameter) proc.getParameter(i);
				writer.writeStartElement("parameter", "http://www.telrator.com/services/system/admin/resource");
				writer.writeElement("name",
				                    "http://www.telrator.com/services/system/admin/resource",
				                    param.getName());
				CommonCoder.writeDataType(writer,
				                          "dataType",
				                          "http://www.telrator.com/services/system/admin/resource",
				                          param.getDataType());
				writer.writeElement("direction",
				                    "http://www.telrator.com/services/system/admin/resource",
				                    ConvertApi.convertParameterDirectionToString(param.getDirection()));
				writer.writeElement("isNullable",
				                    "http://www.telrator.com/services/system/admin/resource",
				                    ConvertApi.convertNullableToString(param.getNullable()));
				writeAttributes(writer, param, PARAMETER_ATTRS_TO_HIDE);
				writeElementUnlessNull(writer,
				                       "annotation",
				                       "http://www.telrator.com/services/system/admin/resource",
				                       param.getAnnotation());
				writer.writeEndElement("parameter", "http://www.telrator.com/services/system/admin/resource");
			}
			writer.writeEndElement("parameters", "http://www.telrator.com/services/system/admin/resource");
		}
		if( hasRead && detailCode==2 ) {

			writeExplicitlyDesigned(writer, resource);

			// isFunction is written only when true, so a missing element means false.
			if (proc.isFunction()) {
				writer.writeElement("isFunction",
									"http://www.telrator.com/services/system/admin/resource",
									Boolean.TRUE.toString());
			}

			// Each case casts proc to the class that goes with its subtype. A subtype and class
			// that do not match throw ClassCastException here.
			switch( resource.getSubType() ) {
				case -303:
					{
						WsOperation op = (WsOperation) proc;
						writeElementUnlessNull(writer,
								"operationSoapStyle",
								"http://www.telrator.com/services/system/admin/resource",
								op.getSoapStyle());
						writeElementUnlessNull(writer,
								"operationSoapAction",
								"http://www.telrator.com/services/system/admin/resource",
								op.getSoapAction());
						writeElementUnlessNull(writer,
								"operationSourceName",
								"http://www.telrator.com/services/system/admin/resource",
								op.getSourceName());
						writeElementUnlessNull(writer,
								"usePortMappings",
								"http://www.telrator.com/services/system/admin/resource",
								Boolean.toString(op.getUsePortMappings()));
						writeElementUnlessNull(writer,
								"inputMappingType",
								"http://www.telrator.com/services/system/admin/resource",
								ConvertApi.convertMessageMappingTypeIntToString(op.getInputMappingType()));
						writeElementUnlessNull(writer,
								"inputMappingOptions",
								"http://www.telrator.com/services/system/admin/resource",
								ConvertApi.convertMessageMappingOptionsIntToString(op.getInputMappingOptions()));
						writeElementUnlessNull(writer,
								"outputMappingType",
								"http://www.telrator.com/services/system/admin/resource",
								ConvertApi.convertMessageMappingTypeIntToString(op.getOutputMappingType()));
						writeElementUnlessNull(writer,
								"outputMappingOptions",
								"http://www.telrator.com/services/system/admin/resource",
								ConvertApi.convertMessageMappingOptionsIntToString(op.getOutputMappingOptions()));
					}
					break;

				case -114:
					writeElementUnlessNull(writer,
							"javaClassName",
							"http://www.telrator.com/services/system/admin/resource",
							proc.getAttribute("className"));
					break;

				case -132:
					{
						XSLTScriptProcedure xslt = (XSLTScriptProcedure) proc;
						writeElementUnlessNull(writer,
								"xsltText",
								"http://www.telrator.com/services/system/admin/resource",
								xslt.getSourceCode());
					}
					break;

				case -131:
					{
						XQueryScriptProcedure xquery = (XQueryScriptProcedure) proc;
						writeElementUnlessNull(writer,
								"xqueryText",
								"http://www.telrator.com/services/system/admin/resource",
								xquery.getSourceCode());
					}
					break;

				case -127:
					{
						TransformProcedure xform = (TransformProcedure) proc;
						writeElementUnlessNull(writer,
								"xqueryText",
								"http://www.telrator.com/services/system/admin/resource",
								xform.getSourceCode());
						writeModel(writer, "xqueryModel", xform.getEncodedXQueryModel());
					}
					break;

				case -126:
					{
						TransformProcedure xform = (TransformProcedure) proc;
						// Here the model is written before the text, the reverse of the case
						// above. The output element order follows the call order.
						writeModel(writer, "transformModel", xform.getEncodedTransformModel());
						writeElementUnlessNull(writer,
								"transformText",
								"http://www.telrator.com/services/system/admin/resource",
								xform.getSourceCode());
					}
					break;

				case -118:
					{
						TransformProcedure xform = (TransformProcedure) proc;
						writeElementUnlessNull(writer,
								"transformSourcePath",
								"http://www.telrator.com/services/system/admin/resource",
								xform.getSourcePath());
						writeElementUnlessNull(writer,
								"transformSourceType",
								"http://www.telrator.com/services/system/admin/resource",
								ConvertApi.convertMetadataTypeToTypeString(xform.getSourceType()));
						writeElementUnlessNull(writer,
								"streamText",
								"http://www.telrator.com/services/system/admin/resource",
								xform.getSourceCode());
						writeModel(writer, "streamModel", xform.getEncodedTransformModel());
					}
					break;

				case -117:
					{
						TransformProcedure xform = (TransformProcedure) proc;
						writeElementUnlessNull(writer,
								"transformSourcePath",
								"http://www.telrator.com/services/system/admin/resource",
								xform.getSourcePath());
						writeElementUnlessNull(writer,
								"transformSourceType",
								"http://www.telrator.com/services/system/admin/resource",
								ConvertApi.convertMetadataTypeToTypeString(xform.getSourceType()));
						writeElementUnlessNull(writer,
								"xsltText",
								"http://www.telrator.com/services/system/admin/resource",
								xform.getSourceCode());
						writeModel(writer, "xsltModel", xform.getEncodedTransformModel());
					}
					break;

				case -116:
					{
						TransformProcedure xform = (TransformProcedure) proc;
						writeElementUnlessNull(writer,
								"transformSourcePath",
								"http://www.telrator.com/services/system/admin/resource",
								xform.getSourcePath());
						writeElementUnlessNull(writer,
								"transformSourceType",
								"http://www.telrator.com/services/system/admin/resource",
								ConvertApi.convertMetadataTypeToTypeString(xform.getSourceType()));
					}
					break;

				case -115:
					{
						SQLScriptProcedure script = (SQLScriptProcedure) proc;
						writeElementUnlessNull(writer,
								"scriptText",
								"http://www.telrator.com/services/system/admin/resource",
								script.getSourceCode());
						// The script model is already bytes, so it skips the UTF-8 step in
						// writeModel and is compressed and encoded directly.
						writeModelUnlessNull(writer,
								"scriptModel",
								script.getModel());
					}
					break;

				case -111:
					{
						SQLProcedure sql = (SQLProcedure) proc;
						writeElementUnlessNull(writer,
								"externalDataSourcePath",
								"http://www.telrator.com/services/system/admin/resource",
								sql.getPassThroughDataSource());
						writeElementUnlessNull(writer,
								"externalSqlText",
								"http://www.telrator.com/services/system/admin/resource",
								sql.getSourceCode());
					}
					break;

				case -110:
					// nothing to output here
					break;

				// An unknown subtype writes nothing extra, and it is logged only when debug
				// logging is on.
				default:
					if( logger.isDebug() ) {
						logger.log("Unexpected subtype in writeProcedureResource: " + resource.getSubType() + ". Ignoring");
					}
					break;
			}
		}
	}

	/**
	 * Writes a short resource element for a reference, with name, path, type and subtype, plus the
	 * signature unless detailCode is 0.
	 */
	private static void writeReference(final XmlWriter writer, final int detailCode, final ResourceRef ref)
	throws XmlException {
		Path    path = ref.getPath();
		String  name = path.getName();
		String  pathString = path == null ? "/" : path.toString();

		// write the ref: resourceRef or dependency
		String resourceXsdType = null;
		switch( ref.getType() ) {
		case 1:
			resourceXsdType = writer.getPrefixedName("containerResource", "http://www.telrator.com/services/system/admin/resource");
			break;
		case 2:
			resourceXsdType = writer.getPrefixedName("tableResource", "http://www.telrator.com/services/system/admin/resource");
			break;
		case 3:
			resourceXsdType = writer.getPrefixedName("procedureResource", "http://www.telrator.com/services/system/admin/resource");
			break;
		case 8:
			resourceXsdType = writer.getPrefixedName("dataSourceResource", "http://www.telrator.com/services/system/admin/resource");
			break;
		case 4:
			resourceXsdType = writer.getPrefixedName("treeResource", "http://www.telrator.com/services/system/admin/resource");
			break;
		case 9:
			resourceXsdType = writer.getPrefixedName("linkResource", "http://www.telrator.com/services/system/admin/resource");
			break;
		case 10:
			resourceXsdType = writer.getPrefixedName("definitionSetResource", "http://www.telrator.com/services/system/admin/resource");
			break;
		case 12:
			resourceXsdType = writer.getPrefixedName("triggerResource", "http://www.telrator.com/services/system/admin/resource");
			break;
		case 18:
			resourceXsdType = writer.getPrefixedName("relationshipResource", "http://www.telrator.com/services/system/admin/resource");
			break;
		case 19:
			resourceXsdType = writer.getPrefixedName("modelResource", "http://www.telrator.com/services/system/admin/resource");
			break;
		case 20:
			resourceXsdType = writer.getPrefixedName("policyResource", "http://www.telrator.com/services/system/admin/resource");
			break;
		}
		// Only the ref types listed in the switch get an xsi:type attribute. Any other type leaves
		// resourceXsdType null, and the resource element is written without one.
		if( resourceXsdType != null ) {
			writer.writeAttribute(
					"type",
					"http://www.w3.org/2001/XMLSchema-instance", resourceXsdType);
		}

		writer.writeStartElement("resource", "http://www.telrator.com/services/system/admin/resource");
		writer.writeElement("name", "http://www.telrator.com/services/system/admin/resource", name);
		writer.writeElement("path", "http://www.telrator.com/services/system/admin/resource", pathString);
		writer.writeElement("type",
		                    "http://www.telrator.com/services/system/admin/resource",
		                    ConvertApi.convertMetadataTypeToTypeString(ref.getType()));
		// A reference always reports subtype NONE, whatever the resource's real subtype is.
		writer.writeElement("subtype",
		                    "http://www.telrator.com/services/system/admin/resource",
		                    "NONE");
		// Detail level 0 leaves out the signature. Any other level includes it.
		if( detailCode != 0 ) {
			writeSignature(writer, ref);
		}
		writer.writeEndElement("resource", "http://www.telrator.com/services/system/admin/resource");
	}

}
