package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetIntrospectableResourceAnnotationOperation extends ApiOperation {
	
	/** Request name constant. */
	private static final String REQUEST_NAME = "getIntrospectableResourceAnnotation";
	/** Response name constant. */
	private static final String RESPONSE_NAME = "getIntrospectableResourceAnnotationResponse";
	/** Http namespace constant. */
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

	private static final String E_DS_PATH = "dsPath";
	private static final String E_PATH = "path";
	private static final String E_DS_TYPE = "dsType";

	/**
	 * Instantiates a new GetIntrospectableResourceAnnotationOperation.
	 */
	public GetIntrospectableResourceAnnotationOperation() {}


	/**
	 * Gets the built in procedure info.  
	 */
	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME, RESPONSE_NAME, 
				null,
				null,
				3);
	}

	/**
	 * Invoke internal.
	 *
	 * @param request the request
	 * @param tcontext the tcontext
	 * @param args the args
	 * @param outValues the out values
	 * @return int
	 * @throws XmlException the xml exception
	 */
	@Override
	public int invokeInternal(Request request, TransactionContext tcontext,
			Value[] args, Value[] outValues) throws XmlException {
		String dsPathString = null;
		Path path = null;
		String dsTypeString = null;

		XmlReader reader = args[0].getXmlReader();
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		// The accepted children are dsPath, path and dsType in the resource namespace. Everything
		// else goes to handleUnexpectedElement, and a repeated element keeps its last value.
		for (boolean next = reader.firstChildElement(); next; next = reader
				.nextSiblingElement()) {
			if (NAMESPACE.equals(reader.getNamespaceURI())) {
				if (E_DS_PATH.equals(reader.getName())) {
					dsPathString = reader.getAllCharacters();
				} else if (E_PATH.equals(reader.getName())) {
					// path is converted as soon as it is read, unlike the other two. A malformed
					// path therefore fails during parsing, before the required-field checks.
					path = ConvertApi.convertPathString(reader.getAllCharacters());
				} else if (E_DS_TYPE.equals(reader.getName())) {
					dsTypeString = reader.getAllCharacters();
				} else {
					handleUnexpectedElement(reader);
				}
			} else {
				handleUnexpectedElement(reader);
			}
		}
		reader.close();

		// path and dsType are required. dsPath is optional.
		testNullObject(path, E_PATH, NAMESPACE);
		testNullObject(dsTypeString, E_DS_TYPE, NAMESPACE);
		
		// A missing dsPath is converted from "" rather than passed to ConvertApi as null.
		if (dsPathString == null) {
			dsPathString = "";
		}

		Path dsPath = ConvertApi.convertPathString(dsPathString);
		
		//Convert type string to a metadata type.
		short type = ConvertApi.convertTypeStringToMetadataType(dsTypeString);
		
		//Call the DataSourceApi's getIntrospectableResourceAnnotation method.
		String annotation = DataSourceApi.getIntrospectableResourceAnnotation(
				tcontext.getRepositoryConnection(),
				path, dsPath, type); 
		
		// The annotation string is passed on as the response data itself, not wrapped in an array,
		// because writeResponse casts data straight to String.
		writeResponseNoThread(outValues, annotation);
		return 0;
	}

	/**
	 * Write response.
	 *
	 * @param writer the writer
	 * @param data the data
	 * @throws XmlException the xml exception
	 */
	@Override
	public void writeResponse(XmlWriter writer, Object data) throws XmlException {
		String annotation = (String) data;

		// The response declares both the resource and common namespaces even though it writes only
		// an annotation element.
		writeNamespace(writer, NAMESPACE);
		writeNamespace(writer, "http://www.telrator.com/services/system/util/common");

		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		writer.writeElement("annotation", NAMESPACE, annotation);
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}
}
