/*
 * Handles the removeFromCluster web-service request: it reads an optional remote host name and
 * port from the XML request, fills in defaults, asks ServerApi to remove that server from the
 * cluster, and returns the resulting messages. invokeInternal parses and resolves the target, then
 * hands the message list to writeResponseNoThread, and writeResponse casts its result object back
 * to that list type and encodes it under the admin server namespace.
 */
package com.telrator.server.api.ws.server;

import com.telrator.common.api.ApiException;
import com.telrator.common.config.NewConfig;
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

public class RemoveFromClusterOperation extends ApiOperation {

    /**
     * Port used when a host name is given without a port; it is not used when the host comes from
     * configuration.
     */
    private static final int DEFAULT_PORT = 9400;

    private static final String REQUEST_NAME = "removeFromCluster";
    private static final String RESPONSE_NAME = "removeFromClusterResponse";

    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/server";

    private static final String E_REMOTE_HOST_NAME = "remoteHostName";
    private static final String E_REMOTE_PORT = "remotePort";
    private static final String E_MESSAGES = "messages";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        // Pairs the request and response element names with their ServerSchema definitions.
        return createInfo(
                REQUEST_NAME,
                RESPONSE_NAME,
                ServerSchema.REMOVE_FROM_CLUSTER_REQUEST,
                ServerSchema.REMOVE_FROM_CLUSTER_RESPONSE,
                3);
    }

    public int invokeInternal(
            final Request request,
            final TransactionContext tcontext,
            final Value[] args,
            final Value[] outValues)
            throws XmlException
    {
        String remoteHostName = null;
        String remotePort = null;

        final XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        // Walks the request's child elements once; a repeated element overwrites the earlier
        // value, so the last occurrence wins.
        for (boolean next=reader.firstChildElement(); next;next=reader.nextSiblingElement()) {
            if (!NAMESPACE.equals(reader.getNamespaceURI())) {
                handleUnexpectedElement(reader);
            }
            if (E_REMOTE_HOST_NAME.equals(reader.getName())) {
                remoteHostName = reader.getAllCharacters();
            } else if (E_REMOTE_PORT.equals(reader.getName())) {
                remotePort = reader.getAllCharacters();
            } else {
                handleUnexpectedElement(reader);
            }
        }
        reader.close();

        int port;
        // Port resolution only happens when a host was supplied; if the host is absent, any
        // remotePort read above is ignored, e.g. a request with only remotePort 9500 still targets
        // the configured host and HTTP port.
        if (remoteHostName != null) {
            if (remotePort == null) {
                port = DEFAULT_PORT;
            } else {
                // Integer.parseInt throws NumberFormatException on non-numeric text such as "abc";
                // only a negative number reaches the ProtocolError below, and zero is accepted.
                port = Integer.parseInt(remotePort);
                if (port < 0) {
                    throw new ApiException("ProtocolError", 9901491, new Object[]{remotePort});
                }
            }
        } else {
            // Default to the configured host and HTTP port of this server
            remoteHostName = NewConfig.getString("/server/config/info/hostName");
            port = NewConfig.getInteger("/server/webservices/communications/http/port");
        }

        final List<MessageEntry> messages = ServerApi.removeFromCluster(tcontext, remoteHostName, port);

        writeResponseNoThread(outValues, messages);

        return 0;
    }

    @Override
    public void writeResponse(
            final XmlWriter writer,
            final Object result)
            throws XmlException
    {
        // The unchecked cast matches the list returned by ServerApi.removeFromCluster that
        // invokeInternal passes to writeResponseNoThread.
        @SuppressWarnings("unchecked")
        List<MessageEntry> messages = (List<MessageEntry>) result;

        writeNamespace(writer, NAMESPACE);
        writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
        CommonCoder.writeMessageEntryList(writer, E_MESSAGES, NAMESPACE, messages);
        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
