/*
 * Returns the custom capabilities of a named data source type as an attribute list in XML.
 * invokeInternal reads the dataSourceTypeName element from the request in args[0], fetches the
 * capabilities through the transaction's repository connection, and passes them to writeResponse.
 * writeResponse converts them to an AttributeList and writes it as customCapabilities.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.cdms.datasource.metainfo.CustomCapabilities;
import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.AttributeList;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetDataSourceTypeCustomCapabilitiesOperation extends ApiOperation {
	private static final String REQUEST_NAME = "getDataSourceTypeCustomCapabilities";
	private static final String RESPONSE_NAME = "getDataSourceTypeCustomCapabilitiesResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

	public GetDataSourceTypeCustomCapabilitiesOperation() {
	}

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return
			createInfo(
					REQUEST_NAME,
					RESPONSE_NAME,
					ResourceSchema.GET_DATA_SOURCE_TYPE_CUSTOM_CAPABILITIES_REQUEST,
					ResourceSchema.GET_DATA_SOURCE_TYPE_CUSTOM_CAPABILITIES_RESPONSE,
					3);
	}

	@Override
	public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
			throws XmlException {

		String dataSourceTypeNameString = null;

		XmlReader reader = args[0].getXmlReader();
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		// The expected element here is dataSourceTypeName, not the dataSourceType used by the
		// attribute definition operations; any other child, in this namespace or another, goes to
		// handleUnexpectedElement.
		for (boolean cont = reader.firstChildElement(); cont;
				cont = reader.nextSiblingElement()) {
			if (NAMESPACE.equals(reader.getNamespaceURI()))
			if ("dataSourceTypeName".equals(reader.getName()))
				dataSourceTypeNameString = reader.getAllCharacters();
			else
				handleUnexpectedElement(reader);
			else
				handleUnexpectedElement(reader);
		}
		reader.close();
		testNullObject(dataSourceTypeNameString, "dataSourceTypeName", NAMESPACE);

		RepositoryConnection repoConn = tcontext.getRepositoryConnection();
		// The lookup takes the raw type name string; no DataSourceType object is resolved here
		// first.
		CustomCapabilities customCapabilities = DataSourceApi.getDataSourceTypeCustomCapabilities(repoConn, dataSourceTypeNameString);

		writeResponseNoThread(outValues, customCapabilities);
		return 0;
	}

	@Override
	protected void writeResponse(XmlWriter writer, Object obj) throws XmlException {
		CustomCapabilities customCapabilities = (CustomCapabilities)obj;

		writeNamespace(writer, NAMESPACE);
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);

		AttributeList attributes;
		// A null capabilities object still yields a customCapabilities element, written from an
		// empty AttributeList, so the response has the same shape whether or not capabilities were
		// found.
		if (customCapabilities == null)
			attributes = new AttributeList();
		else
			attributes = customCapabilities.toAttributeList();

		ApiAttributeCoder.writeAttributeList(writer, "customCapabilities", NAMESPACE, attributes);

		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}
}
