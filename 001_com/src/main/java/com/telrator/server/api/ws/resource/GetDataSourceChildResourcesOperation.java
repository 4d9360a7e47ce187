/*
 * Lists the child resources under a path within a data source and writes them as XML at a
 * requested level of detail. invokeInternal parses path, dsPath, detail and an optional attributes
 * list from the request in args[0], converts the strings with ConvertApi, and fetches the children
 * through DataSourceApi. It hands detail and children on as a two-element array, and writeResponse
 * unpacks that array by position, so index 0 must stay the Integer detail and index 1 the List.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.AttributeList;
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

import java.util.List;

public class GetDataSourceChildResourcesOperation extends ApiOperation {
	private static final String REQUEST_NAME = "getDataSourceChildResources";
	private static final String RESPONSE_NAME = "getDataSourceChildResourcesResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

	public GetDataSourceChildResourcesOperation() {
	}

	private static final String E_ATTRIBUTES = "attributes";
	private static final String E_DETAIL = "detail";
	private static final String E_DS_PATH = "dsPath";
	private static final String E_PATH = "path";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return
			createInfo(
					REQUEST_NAME,
					RESPONSE_NAME,
					ResourceSchema.GET_DATA_SOURCE_CHILD_RESOURCES_REQUEST,
					ResourceSchema.GET_DATA_SOURCE_CHILD_RESOURCES_RESPONSE,
					3);
	}

	@Override
	public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
			throws XmlException {

		Path path = null;
		String dsPathString = null;
		String detailString = null;
		AttributeList attrList = null;

		XmlReader reader = args[0].getXmlReader();
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		// Each recognized child overwrites its variable, so if an element repeats, the last one
		// wins; unknown names and foreign-namespace children both go to handleUnexpectedElement.
		for (boolean cont = reader.firstChildElement(); cont;
				cont = reader.nextSiblingElement()) {
			if (NAMESPACE.equals(reader.getNamespaceURI()))
			if (E_PATH.equals(reader.getName()))
				path = ConvertApi.convertPathString(reader.getAllCharacters());
			else if (E_DS_PATH.equals(reader.getName()))
				dsPathString = reader.getAllCharacters();
			else if (E_DETAIL.equals(reader.getName()))
				detailString = reader.getAllCharacters();
			else if (E_ATTRIBUTES.equals(reader.getName()))
				attrList = ApiAttributeCoder.readAttributeList(reader);
			else
				handleUnexpectedElement(reader);
			else
				handleUnexpectedElement(reader);
		}
		reader.close();

		// Only path and detail are tested; dsPath and attributes may be absent, and attrList then
		// reaches DataSourceApi as null.
		testNullObject(path, E_PATH, NAMESPACE);
	    testNullObject(detailString, E_DETAIL, NAMESPACE);

	    // A missing dsPath becomes the empty string before conversion, so convertPathString never
	    // receives null from this method.
	    if (dsPathString == null)
			dsPathString = "";
		Path dsPath = ConvertApi.convertPathString(dsPathString);
		// Boxed so the detail number can travel in the Object array passed to
		// writeResponseNoThread.
		Integer detail = new Integer(ConvertApi.convertDetailStringToInt(detailString));
		List children = DataSourceApi.getDataSourceChildResources(tcontext, path, dsPath, attrList);

		writeResponseNoThread(outValues, new Object[] { detail, children });

		return 0;
	}

	@Override
	public void writeResponse(XmlWriter writer, Object obj) throws XmlException {
		Object[] params = (Object[])obj;
		int detail = ((Integer)params[0]).intValue();
		List children = (List)params[1];

		// Declares the XML Schema instance namespace in addition to the resource and common
		// namespaces.
		writer.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
		writeNamespace(writer, NAMESPACE);
		writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);

		ResourceCoder.writeResources(writer, detail, true, children);

		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}
}
