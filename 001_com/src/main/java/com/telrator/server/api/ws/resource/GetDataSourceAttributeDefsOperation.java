/*
 * Answers a request that names a data source type with that type's data source attribute
 * definitions, written as XML. invokeInternal reads the dataSourceType child from the request
 * document in args[0], looks the type up through the transaction's repository connection, and
 * passes its definition list to writeResponseNoThread. writeResponse casts its argument back to
 * that list, sorts it by name and writes it inside the response element, so the object handed over
 * and the cast must stay in step.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.AttributeDefList;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.ds.DataSourceType;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetDataSourceAttributeDefsOperation extends ApiOperation {
	private static final String REQUEST_NAME = "getDataSourceAttributeDefs";
	private static final String RESPONSE_NAME = "getDataSourceAttributeDefsResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

	public GetDataSourceAttributeDefsOperation() {
	}

	private static final String E_DATA_SOURCE_TYPE = "dataSourceType";

	/**
	 * Registers the request and response element names with their ResourceSchema entries.
	 */
	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return
			createInfo(
					REQUEST_NAME,
					RESPONSE_NAME,
					ResourceSchema.GET_DATA_SOURCE_ATTRIBUTE_DEFS_REQUEST,
					ResourceSchema.GET_DATA_SOURCE_ATTRIBUTE_DEFS_RESPONSE,
					3);
	}

	@Override
	public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
			throws XmlException {

		String dataSourceTypeName = null;

		// A child in this namespace with another name, and a child in any other namespace, both
		// reach handleUnexpectedElement, because the second else belongs to the outer namespace
		// test.
		XmlReader reader = args[0].getXmlReader();
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		for (boolean cont = reader.firstChildElement(); cont;
				cont = reader.nextSiblingElement()) {
			if (NAMESPACE.equals(reader.getNamespaceURI()))
			if (E_DATA_SOURCE_TYPE.equals(reader.getName()))
				dataSourceTypeName = reader.getAllCharacters();
			else
				handleUnexpectedElement(reader);
			else
				handleUnexpectedElement(reader);
		}
		reader.close();
		// The check comes after the whole request has been walked, so a request with no children
		// or only unexpected ones is handled here.
		testNullObject(dataSourceTypeName, E_DATA_SOURCE_TYPE, NAMESPACE);

		RepositoryConnection repoConn = tcontext.getRepositoryConnection();

		DataSourceType dataSourceType = DataSourceApi.getDataSourceType(repoConn, dataSourceTypeName);
		// This takes the type's data source attribute definitions, not the general list from
		// getAttributeDefs.
		AttributeDefList attributeDefs = dataSourceType.getDataSourceAttributeDefs();

		writeResponseNoThread(outValues, attributeDefs);
		return 0;
	}

	@Override
	protected void writeResponse(XmlWriter writer, Object obj) throws XmlException {
		AttributeDefList attributeDefs = (AttributeDefList) obj;

		// The list is sorted in place just before encoding, so the attributeDefs element lists
		// definitions in name order.
		attributeDefs.sortOnName();
		writeNamespace(writer, NAMESPACE);
        writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		ApiAttributeCoder.writeAttributeDefsList(writer, "attributeDefs", NAMESPACE, attributeDefs);
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}
}
