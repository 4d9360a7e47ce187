/*
 * Handles the getServerAttributeDefs request, which looks up definitions for several attribute
 * paths at once. invokeInternal finds the paths element in the request XML from args[0], and
 * getPaths collects and validates each nested path into a list. The list goes to ServerApi with
 * the transaction's repository connection. The AttributeDefList that comes back is passed to
 * writeResponseThreaded, and writeResponse casts to that type to write the attributeDefs element.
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

import java.util.ArrayList;
import java.util.List;

public class GetServerAttributeDefsOperation
extends ApiOperation {
	private static final String REQUEST_NAME =
		"getServerAttributeDefs";
	private static final String RESPONSE_NAME =
		"getServerAttributeDefsResponse";
	private static final String NAMESPACE =
		"http://www.telrator.com/services/system/admin/server";

	//XML ELEMENTS
	private static final String E_ATTRIBUTE_DEFS =
		"attributeDefs";
	private static final String E_PATH =
		"path";
	private static final String E_PATHS =
		"paths";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME,
						RESPONSE_NAME,
						ServerSchema.GET_SERVER_ATTRIBUTE_DEFS_REQUEST,
						ServerSchema.GET_SERVER_ATTRIBUTE_DEFS_RESPONSE,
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
		List paths = null;

		XmlReader reader = args[0].getXmlReader();
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		// Only a paths element in NAMESPACE is accepted at this level. If paths is repeated, the
		// list from the last one replaces the earlier ones.
		for (boolean boo = reader.firstChildElement(); boo; boo = reader.nextSiblingElement()) {
			if ((NAMESPACE).equals(reader.getNamespaceURI())) {
				if (E_PATHS.equals(reader.getName())) {
					paths = getPaths(reader);
				} else {
					handleUnexpectedElement(reader);
				}
			} else {
				handleUnexpectedElement(reader);
			}
		}
		reader.close();

		// getPaths always returns a non-null list. An empty paths element therefore gives an empty
		// list and passes this check; only a missing paths element is rejected here.
		if (paths == null) {
		    throwMissingElementException(NAMESPACE, E_PATHS);
		}

		AttributeDefList results = ServerApi.getServerAttributeDefs(tcontext.getRepositoryConnection(), paths);

		// Results go through writeResponseThreaded, unlike the single-path operation, which calls
		// writeResponseNoThread.
		writeResponseThreaded(outValues, results);

		return 0;
	}

	/**
	 * Called while the reader sits on the paths element, so firstChildElement steps into its
	 * children. Each path is checked by validateAttributeName before it is added, so a rejected
	 * name is never added. Duplicates are kept in document order, so <path>a</path><path>a</path>
	 * gives [a, a].
	 */
	private List getPaths(
		XmlReader reader)
	throws XmlException {
		List paths = new ArrayList();
		for (boolean boo = reader.firstChildElement(); boo; boo = reader.nextSiblingElement()) {
			if ((NAMESPACE).equals(reader.getNamespaceURI())) {
				if (E_PATH.equals(reader.getName())) {
					String path = reader.getAllCharacters();
			        ServerApi.validateAttributeName(path);
					paths.add(path);
				} else {
					handleUnexpectedElement(reader);
				}
			} else {
				// Children of paths outside NAMESPACE are treated the same way as wrongly named
				// ones.
				handleUnexpectedElement(reader);
			}
		}
		return paths;
	}

	@Override
    public void writeResponse(
		XmlWriter writer,
		Object outObject)
	throws XmlException {
		// The schema instance and common namespaces are declared before the start element, just as
		// in the other attribute operations.
		writer.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
		writeNamespace(writer, NAMESPACE);
		writeNamespace(writer, "http://www.telrator.com/services/system/util/common");

		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);

		AttributeDefList results = (AttributeDefList) outObject;

		ApiAttributeCoder.writeAttributeDefsList(writer, E_ATTRIBUTE_DEFS, NAMESPACE, results);

		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}
}
