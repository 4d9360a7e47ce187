/*
 * Handles the joinCluster request. invokeInternal reads the remote host, port, domain, user name
 * and password from the request XML in args[0]. It requires all of them except the port, which
 * falls back to DEFAULT_PORT, and rejects a negative port. It then calls ServerApi.joinCluster
 * with the transaction context. The returned list of MessageEntry objects is passed to
 * writeResponseNoThread, and writeResponse writes it through CommonCoder as a messages element.
 */
package com.telrator.server.api.ws.server;

import com.telrator.common.api.ApiException;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.api.core.ServerApi;
import com.telrator.server.api.ws.common.CommonCoder;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.util.List;

public class JoinClusterOperation
extends ApiOperation {
	/**
	 * This is the port used when the request has no remotePort element.
	 */
	private static final int DEFAULT_PORT = 9400;
	private static final String REQUEST_NAME =
		"joinCluster";
	private static final String RESPONSE_NAME =
		"joinClusterResponse";
	private static final String NAMESPACE =
		"http://www.telrator.com/services/system/admin/server";

	//REQUESTS
	//XML ELEMENTS
	private static final String E_REMOTE_HOST_NAME =
		"remoteHostName";
	private static final String E_REMOTE_PORT =
		"remotePort";
	private static final String E_REMOTE_DOMAIN_NAME =
		"remoteDomainName";
	private static final String E_REMOTE_USER =
		"remoteUserName";
	private static final String E_REMOTE_PASSWORD =
		"remotePassword";
	//RESPONSE
	private static final String E_MESSAGES =
		"messages";

	@Override
	public BuiltInProcedureInfo getBuiltInProcedureInfo() {
		return createInfo(REQUEST_NAME, RESPONSE_NAME, ServerSchema.JOIN_CLUSTER_REQUEST, ServerSchema.JOIN_CLUSTER_RESPONSE, 3);
	}

	@Override
	public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues)
	throws XmlException {
		//XML ELEMENTS
		String remoteHostName = null;
		String remotePort = null;
		String remoteDomainName = null;
		String remoteUserName = null;
		String remotePassword = null;
		int intRemotePort = 0;

		XmlReader reader = args[0].getXmlReader();
		testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
		// Each recognized element stores its text. If an element is repeated, the last occurrence
		// wins.
		for (boolean boo = reader.firstChildElement(); boo; boo = reader.nextSiblingElement()) {
			if (!(NAMESPACE).equals(reader.getNamespaceURI())) {
				handleUnexpectedElement(reader);
			}
			if (E_REMOTE_HOST_NAME.equals(reader.getName())) {
				remoteHostName = reader.getAllCharacters();
			} else if (E_REMOTE_PORT.equals(reader.getName())) {
				remotePort = reader.getAllCharacters();
			} else if (E_REMOTE_DOMAIN_NAME.equals(reader.getName())) {
				remoteDomainName = reader.getAllCharacters();
			} else if (E_REMOTE_USER.equals(reader.getName())) {
				remoteUserName = reader.getAllCharacters();
			} else if (E_REMOTE_PASSWORD.equals(reader.getName())) {
				remotePassword = reader.getAllCharacters();
			} else {
				handleUnexpectedElement(reader);
			}
		}
		reader.close();

		// Host, domain, user name and password are mandatory and are checked with testNullObject.
		// remotePort is optional and is handled separately below.
		testNullObject(remoteHostName, E_REMOTE_HOST_NAME, NAMESPACE);
		testNullObject(remoteDomainName, E_REMOTE_DOMAIN_NAME, NAMESPACE);
		testNullObject(remoteUserName, E_REMOTE_USER, NAMESPACE);
		testNullObject(remotePassword, E_REMOTE_PASSWORD, NAMESPACE);
		// The port is derived from remotePort. No element gives 9400, and "9500" gives 9500. "-1"
		// raises an ApiException with the raw string as its argument. "0" passes the sign check. A
		// non-numeric value such as "abc" makes Integer.parseInt throw NumberFormatException.
		if (remotePort == null) {
			intRemotePort = DEFAULT_PORT;
		} else {
			intRemotePort = Integer.parseInt(remotePort);
			if (intRemotePort < 0) {
				throw new ApiException("ProtocolError", 9901491, new Object[] {remotePort});
			}
		}

		// The returned message list is passed unchanged to the response writer.
		List<MessageEntry> ret = ServerApi.joinCluster(tcontext, remoteHostName, intRemotePort, remoteDomainName, remoteUserName, remotePassword);

		writeResponseNoThread(outValues, ret);

		return 0;
	}

	@Override
    public void writeResponse(XmlWriter writer, Object outObject)
	throws XmlException {
		// The list is used as a raw List and passed straight to CommonCoder. Its element type is
		// the one joinCluster returned.
		List results = (List) outObject;

		// The common namespace is declared because the message entries are written through
		// CommonCoder.
		writeNamespace(writer, NAMESPACE);
		writeNamespace(writer, "http://www.telrator.com/services/system/util/common");

		writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
		CommonCoder.writeMessageEntryList(writer, E_MESSAGES, NAMESPACE, results);
		writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
	}
}
