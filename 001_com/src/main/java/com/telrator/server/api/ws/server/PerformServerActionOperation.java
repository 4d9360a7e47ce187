/*
 * Handles the performServerAction request. invokeInternal reads a required actionName and an
 * optional attributes list from the request XML in args[0], and makes sure the transaction holds a
 * writable repository connection. It then calls ServerApi.performServerAction with a fresh message
 * list. The boolean result and that list are packed into a two-element array for
 * writeResponseNoThread. writeResponse unpacks the array and writes a status string followed by a
 * messages element.
 */
package com.telrator.server.api.ws.server;

import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ServerApi;
import com.telrator.server.api.ws.common.CommonCoder;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.ArrayList;
import java.util.List;

public class PerformServerActionOperation
extends ApiOperation {
	private static final String REQUEST_NAME =
		"performServerAction";
	private static final String RESPONSE_NAME =
		"performServerActionResponse";
	private static final String NAMESPACE =
		"http://www.telrator.com/services/system/admin/server";

	//REQUESTS
	//XML ELEMENTS
	private static final String E_ACTION_NAME =
		"actionName";
	private static final String E_ATTRIBUTES =
		"attributes";
	//RESPONSE
	//XML ELEMENTS
    private static final String E_STATUS =
    	"status";
	private static final String E_MESSAGES =
		"messages";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME, RESPONSE_NAME, ServerSchema.PERFORM_SERVER_ACTION_REQUEST, ServerSchema.PERFORM_SERVER_ACTION_RESPONSE, 3);
	}

	@Override
	public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
	throws XmlException {
		//XML ELEMENTS
		String actionName = null;
		// attrs stays null when the request has no attributes element and is passed on as null.
		// Only actionName is required.
		AttributeList attrs = null;

		XmlReader reader = args[0].getXmlReader();
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		for (boolean boo = reader.firstChildElement(); boo; boo = reader.nextSiblingElement()) {
			if (!(NAMESPACE).equals(reader.getNamespaceURI())) {
				handleUnexpectedElement(reader);
			}
			if (E_ACTION_NAME.equals(reader.getName())) {
				actionName = reader.getAllCharacters();
			} else if (E_ATTRIBUTES.equals(reader.getName())) {
				// ApiAttributeCoder reads the nested attribute entries starting from the current
				// attributes element.
				attrs = ApiAttributeCoder.readAttributeList(reader);
			} else {
				handleUnexpectedElement(reader);
			}
		}
		reader.close();

		// This check runs after the reader is closed, so a missing actionName fails before any
		// repository connection is fetched.
		testNullObject(actionName, E_ACTION_NAME, NAMESPACE);

		// Fetch the connection with writing allowed in it
		tcontext.getWritableRepositoryConnection();

		// An empty list is passed in. Whatever it holds after performServerAction returns is what
		// gets written as messages.
		List messages = new ArrayList();
		boolean result = ServerApi.performServerAction(tcontext, request, actionName, attrs, messages);

		// The order of the array is the contract with writeResponse: index 0 holds the autoboxed
		// Boolean result and index 1 holds the message list.
		Object[] ret = new Object[] {result, messages};

		writeResponseNoThread(outValues, ret);

		return 0;
	}

	@Override
    public void writeResponse(XmlWriter writer, Object outObject)
	throws XmlException {
		// This unboxes index 0 and reads index 1. Changing the order or types in invokeInternal
		// would break these casts.
		boolean status = (Boolean) ((Object[]) outObject)[0];
		List all = (List) ((Object[]) outObject)[1];

		writeNamespace(writer, NAMESPACE);
		writeNamespace(writer, "http://www.telrator.com/services/system/util/common");

		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		// The boolean is turned into text by ConvertApi before being written as the status
		// element, followed by the messages element.
		writer.writeElement(E_STATUS, NAMESPACE, ConvertApi.convertSuccessStatusBooleanToString(status));
		CommonCoder.writeMessageEntryList(writer, E_MESSAGES, NAMESPACE, all);
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}
}
