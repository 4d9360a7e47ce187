/*
 * Handles the repairCluster request: it reads a repair option plus optional remote host, port,
 * domain, user and password from the XML request, validates them and passes them to
 * ServerApi.repairCluster, returning the messages it produces. The option name is converted to an
 * int by ConvertApi, and which other fields are required depends on that value. writeResponse
 * encodes the resulting message list inside the response element.
 */
package com.telrator.server.api.ws.server;

import com.telrator.common.api.ApiException;
import com.telrator.common.api.ConvertApi;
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

public class RepairClusterOperation extends ApiOperation {

    /**
     * Used whenever remotePort is absent, regardless of the option or whether a host was given.
     */
    private static final int DEFAULT_PORT = 9400;

    private static final String REQUEST_NAME = "repairCluster";
    private static final String RESPONSE_NAME = "repairClusterResponse";

    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/server";

    /**
     * Local names of the request's child elements, all expected in NAMESPACE.
     */
    private static final String E_OPTION = "option";
    private static final String E_REMOTE_HOST_NAME = "remoteHostName";
    private static final String E_REMOTE_PORT = "remotePort";
    private static final String E_REMOTE_DOMAIN_NAME = "remoteDomainName";
    private static final String E_REMOTE_USER = "remoteUserName";
    private static final String E_REMOTE_PASSWORD = "remotePassword";
    private static final String E_MESSAGES = "messages";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(
                REQUEST_NAME,
                RESPONSE_NAME,
                ServerSchema.REPAIR_CLUSTER_REQUEST,
                ServerSchema.REPAIR_CLUSTER_RESPONSE,
                3);
    }

    public int invokeInternal(
            final Request request,
            final TransactionContext tcontext,
            final Value[] args,
            final Value[] outValues)
            throws XmlException
    {
        String optionName = null;
        String remoteHostName = null;
        String remotePort = null;
        String remoteDomainName = null;
        String remoteUserName = null;
        String remotePassword = null;

        final XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        // Each matching child overwrites its variable, so a repeated element keeps the last value;
        // elements never seen stay null.
        for (boolean next=reader.firstChildElement(); next;next=reader.nextSiblingElement()) {
            if (!NAMESPACE.equals(reader.getNamespaceURI())) {
                handleUnexpectedElement(reader);
            }
            if (E_OPTION.equals(reader.getName())) {
                optionName = reader.getAllCharacters();
            } else if (E_REMOTE_HOST_NAME.equals(reader.getName())) {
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

        // The option is the one field checked for every request.
        testNullObject(optionName, E_OPTION, NAMESPACE);
        // Conversion happens only after the null check, so ConvertApi never receives a missing
        // option name.
        final int option = ConvertApi.convertClusterRepairOption(optionName);

        // This option needs the remote server's location and credentials
        if (option == 3) {
            // Each check covers one required field; the port is not among them because it falls
            // back to DEFAULT_PORT below.
            testNullObject(remoteHostName, E_REMOTE_HOST_NAME, NAMESPACE);
            testNullObject(remoteDomainName, E_REMOTE_DOMAIN_NAME, NAMESPACE);
            testNullObject(remoteUserName, E_REMOTE_USER, NAMESPACE);
            testNullObject(remotePassword, E_REMOTE_PASSWORD, NAMESPACE);
        }

        // Unlike host and credentials, the port is resolved for every option, e.g. no remotePort
        // yields 9400 even when no host is given.
        int port;
        if (remotePort == null) {
            port = DEFAULT_PORT;
        } else {
            // Non-numeric text makes Integer.parseInt throw NumberFormatException; only negative
            // numbers reach the ProtocolError, so 0 is accepted.
            port = Integer.parseInt(remotePort);
            if (port < 0) {
                throw new ApiException("ProtocolError", 9901491, new Object[]{remotePort});
            }
        }

        // Values the chosen option does not require may still be null here, e.g. remoteHostName
        // when the option is not 3.
        final List<MessageEntry> messages = ServerApi.repairCluster(
                tcontext,
                option,
                remoteHostName,
                port,
                remoteDomainName,
                remoteUserName,
                remotePassword);

        writeResponseNoThread(outValues, messages);

        return 0;
    }

    @Override
    public void writeResponse(
            final XmlWriter writer,
            final Object result)
            throws XmlException
    {
        // The cast matches the List<MessageEntry> that invokeInternal passes to
        // writeResponseNoThread.
        @SuppressWarnings("unchecked")
        List<MessageEntry> messages = (List<MessageEntry>) result;

        writeNamespace(writer, NAMESPACE);
        writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
        // The message list is written as a messages element nested in the response element.
        CommonCoder.writeMessageEntryList(writer, E_MESSAGES, NAMESPACE, messages);
        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
