/*
 * Handles the getServerInfo request, which carries no input. It reads a fixed set of seven server
 * attributes through ServerApi, using the transaction context's repository connection. The
 * resulting attribute list is passed to writeResponseNoThread, and writeResponse writes it inside
 * the response element. args is never read, so the request content is not checked here.
 */
package com.telrator.server.api.ws.session;

import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.AttributeList;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ServerApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;

import java.util.ArrayList;
import java.util.List;

public class GetServerInfoOperation extends ApiOperation {

    private static final String REQUEST_NAME  = "getServerInfo";
    private static final String RESPONSE_NAME = "getServerInfoResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/util/session";

    private static final String E_ATTRIBUTES = "attributes";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME, RESPONSE_NAME, SessionSchema.GET_SERVER_INFO_REQUEST,
            SessionSchema.GET_SERVER_INFO_RESPONSE, 3);
    }

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext,
            Value[] args, Value[] outValues) throws XmlException {
        // The attribute paths are fixed and passed to ServerApi in the order they are added.
        List paths = new ArrayList();
        paths.add("/server/api/protocol/protocolVersion");
        paths.add("/server/api/protocol/supportedProtocolVersions");
        paths.add("/server/config/info/hostIpAddress");
        paths.add("/server/config/info/hostName");
        paths.add("/server/config/info/version");
        paths.add("/server/jdbc/communications/port");
        paths.add("/server/webservices/communications/http/port");

        // The returned AttributeList becomes the object that writeResponse receives.
        AttributeList serverInfo = ServerApi.getServerAttributes(tcontext.getRepositoryConnection(), paths, false);
        writeResponseNoThread(outValues, serverInfo);

        return 0;
    }

    @Override
    public void writeResponse(XmlWriter writer, Object obj)
                           throws XmlException {
        // The cast relies on obj being the AttributeList built in invokeInternal.
        AttributeList attrs = (AttributeList)obj;
        writeNamespace(writer, NAMESPACE);
        writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);

        // The attributes are written as an element named attributes in the operation's namespace,
        // between the response start and end tags.
        ApiAttributeCoder.writeAttributeList(writer, E_ATTRIBUTES, NAMESPACE, attrs);

        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
