/*
 * Returns the server's name: invokeInternal gets it from ServerApi through the transaction context
 * and passes the String on, and writeResponse writes it as a single serverName element inside the
 * response.
 */
package com.telrator.server.api.ws.server;

import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ServerApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;

public class GetServerNameOperation
extends ApiOperation {
	private static final String REQUEST_NAME =
		"getServerName";
	private static final String RESPONSE_NAME =
		"getServerNameResponse";
	private static final String NAMESPACE =
		"http://www.telrator.com/services/system/admin/server";

	//XML ELEMENTS
	private static final String E_SERVER_NAME =
		"serverName";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME, RESPONSE_NAME, ServerSchema.GET_SERVER_NAME_REQUEST, ServerSchema.GET_SERVER_NAME_RESPONSE, 3);
	}

	@Override
	public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
	throws XmlException {
		// The request body in args is never read, so any content it carries is not inspected here.
		String results = ServerApi.getServerName(tcontext);
		writeResponseNoThread(outValues, results);
		return 0;
	}

	@Override
    public void writeResponse(XmlWriter writer, Object outObject)
	throws XmlException {
		String results = (String) outObject;

		// Only NAMESPACE is declared, because the response holds just one text element and does
		// not use the schema instance or common namespaces.
		writeNamespace(writer, NAMESPACE);

		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		writer.writeElement(E_SERVER_NAME, NAMESPACE, results);
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}
}
