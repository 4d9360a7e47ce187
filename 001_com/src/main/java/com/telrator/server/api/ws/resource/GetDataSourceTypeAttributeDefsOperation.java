/*
 * Answers a request that names a data source type with the attribute definitions of the type
 * itself, written as XML. invokeInternal reads the dataSourceType element from the request in
 * args[0], resolves the type through the transaction's repository connection, and hands its
 * definition list to writeResponseNoThread. writeResponse receives that list, sorts it by name and
 * writes it as attributeDefs inside the response element.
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

public class GetDataSourceTypeAttributeDefsOperation extends ApiOperation {
	private static final String REQUEST_NAME = "getDataSourceTypeAttributeDefs";
	private static final String RESPONSE_NAME = "getDataSourceTypeAttributeDefsResponse";
	private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

	public GetDataSourceTypeAttributeDefsOperation() {
	}

	private static final String E_DATA_SOURCE_TYPE = "dataSourceType";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return
			createInfo(
					REQUEST_NAME,
					RESPONSE_NAME,
					ResourceSchema.GET_DATA_SOURCE_TYPE_ATTRIBUTE_DEFS_REQUEST,
					ResourceSchema.GET_DATA_SOURCE_TYPE_ATTRIBUTE_DEFS_RESPONSE,
					3);
	}

	@Override
	public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
			throws XmlException {

		String dataSourceTypeName = null;

		XmlReader reader = args[0].getXmlReader();
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		// Unknown names in this namespace reach the inner else and elements in any other namespace
		// reach the outer else, so both go to handleUnexpectedElement.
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
		// The check comes only after the reader is closed, so the whole request has been walked
		// before a missing type name is handled.
		testNullObject(dataSourceTypeName, E_DATA_SOURCE_TYPE, NAMESPACE);

		RepositoryConnection repoConn = tcontext.getRepositoryConnection();

		DataSourceType dataSourceType = DataSourceApi.getDataSourceType(repoConn, dataSourceTypeName);
		// This calls getAttributeDefs, the general definitions of the type, rather than
		// getDataSourceAttributeDefs.
		AttributeDefList attributeDefs = dataSourceType.getAttributeDefs();

		writeResponseNoThread(outValues, attributeDefs);
		return 0;
	}

	@Override
	protected void writeResponse(XmlWriter writer, Object obj) throws XmlException {
		AttributeDefList attributeDefs = (AttributeDefList) obj;

		// The list is sorted in place right before encoding, so the output is in name order
		// whatever order the type returned.
		attributeDefs.sortOnName();
		writeNamespace(writer, NAMESPACE);
        writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		ApiAttributeCoder.writeAttributeDefsList(writer, "attributeDefs", NAMESPACE, attributeDefs);
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}
}
