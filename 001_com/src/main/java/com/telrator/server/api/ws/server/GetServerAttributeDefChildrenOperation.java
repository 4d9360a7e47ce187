/*
 * Handles the getServerAttributeDefChildren request. invokeInternal reads one path element from
 * the request XML in args[0] and requires it to be present and a valid attribute name. It then
 * asks ServerApi for the attribute definitions below that path, using the transaction's repository
 * connection, and passes the resulting AttributeDefList to writeResponseNoThread. writeResponse
 * casts its object to that same type and writes it as an attributeDefs element inside the response
 * element.
 */
package com.telrator.server.api.ws.server;

import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.AttributeDefList;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ServerApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetServerAttributeDefChildrenOperation
extends ApiOperation {
	private static final String REQUEST_NAME =
		"getServerAttributeDefChildren";
	private static final String RESPONSE_NAME =
		"getServerAttributeDefChildrenResponse";
	private static final String NAMESPACE =
		"http://www.telrator.com/services/system/admin/server";

	//XML ELEMENTS
	private static final String E_ATTRIBUTE_DEFS =
		"attributeDefs";
	private static final String E_PATH =
		"path";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME,
						RESPONSE_NAME,
						ServerSchema.GET_SERVER_ATTRIBUTE_DEF_CHILDREN_REQUEST,
						ServerSchema.GET_SERVER_ATTRIBUTE_DEF_CHILDREN_RESPONSE,
						3);
	}

	@Override
	public int invokeInternal(
		Request request,
		TransactionContext tcontext,
		Value[] args,
		Value[] outValues)
	throws XmlException {
		//XML ELEMENTS
		String path = null;

		XmlReader reader = args[0].getXmlReader();
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		// Walks only the direct children of the request element. If path appears more than once,
		// each later value overwrites the earlier one, so the last one wins. Any child outside
		// NAMESPACE, or with another name, is passed to handleUnexpectedElement.
		for (boolean boo = reader.firstChildElement(); boo; boo = reader.nextSiblingElement()) {
			if ((NAMESPACE).equals(reader.getNamespaceURI())) {
				if (E_PATH.equals(reader.getName())) {
					path = reader.getAllCharacters();
				} else {
					handleUnexpectedElement(reader);
				}
			} else {
				handleUnexpectedElement(reader);
			}
		}
		// The reader is closed once every child has been read, before any validation or repository
		// access happens.
		reader.close();

		// Presence is checked before validation, so validateAttributeName is never called with
		// null. An empty path element still yields a non-null string and is left to
		// validateAttributeName to judge.
		if (path == null) {
		    throwMissingElementException(NAMESPACE, E_PATH);
		}
		ServerApi.validateAttributeName(path);

		// The lookup uses the transaction's plain repository connection, since this operation only
		// reads definitions.
		AttributeDefList results = ServerApi.getServerAttributeDefChildren(tcontext.getRepositoryConnection(), path);

		writeResponseNoThread(outValues, results);

		return 0;
	}

	@Override
    public void writeResponse(
		XmlWriter writer,
		Object outObject)
	throws XmlException {
		// The XML Schema instance namespace and the common namespace are declared next to
		// NAMESPACE before the response element is opened.
		writer.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
		writeNamespace(writer, NAMESPACE);
		writeNamespace(writer, "http://www.telrator.com/services/system/util/common");

		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);

		AttributeDefList results = (AttributeDefList) outObject;

		ApiAttributeCoder.writeAttributeDefsList(writer, E_ATTRIBUTE_DEFS, NAMESPACE, results);

		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}
}
