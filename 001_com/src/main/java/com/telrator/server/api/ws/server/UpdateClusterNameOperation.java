package com.telrator.server.api.ws.server;

import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ServerApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

/**
 * Implements the Web Service for
 * <code>updateClusterName(clusterName)</code>
 *
 */
public class UpdateClusterNameOperation
extends ApiOperation {
    /**
     * Root element name checked by testDocumentElement. It must equal the name looked up for
     * UPDATE_CLUSTER_NAME_REQUEST in ServerSchema.
     */
    private static final String REQUEST_NAME = "updateClusterName";
    private static final String RESPONSE_NAME = "updateClusterNameResponse";
    /**
     * Must equal ServerSchema.DEFSET_NAMESPACE. Both the root element and each child are checked
     * against it.
     */
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/server";

    private static final String E_CLUSTER_NAME = "clusterName";

    /**
     * generate the BuiltInProcedureInfo for the web service
     *
     * @return info for this operation
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME,
                          RESPONSE_NAME,
                          ServerSchema.UPDATE_CLUSTER_NAME_REQUEST,
                          ServerSchema.UPDATE_CLUSTER_NAME_RESPONSE,
                          3);
    }

    /**
     * Implement the web service operation
     */
    @Override
    public int invokeInternal(final Request request,
                              final TransactionContext tcontext,
                              final Value[] args,
                              final Value[] outValues)
                          throws XmlException {

        String clusterName = null;

        // Parse to Object entity
        final XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);

        // Each child of the request root is visited once. If clusterName appears more than once,
        // the text of the last one wins.
        for (boolean hasBody = reader.firstChildElement(); hasBody; hasBody = reader.nextSiblingElement()) {
            if (!NAMESPACE.equals(reader.getNamespaceURI()))
                handleUnexpectedElement(reader);

            if (E_CLUSTER_NAME.equals(reader.getName())) {
                clusterName = reader.getAllCharacters();
            } else {
                handleUnexpectedElement(reader);
            }
        }
        reader.close();
        // A request without a clusterName element fails here, after the reader is closed and
        // before the server is changed.
        testNullObject(clusterName, E_CLUSTER_NAME, NAMESPACE);

        ServerApi.setClusterName(tcontext, clusterName);


        // Pack Object entity back into XmlReader output value
        writeResponseNoThread(outValues, null);
        return 0;
    }

    /**
     * Writes the data for the response.
     *
     * @param writer the target; must not be null
     * @param result the result object; unused
     * @throws XmlException if there is any problem
     */
    @Override
    public void writeResponse(final XmlWriter writer,
                              final Object result)
                       throws XmlException {

        // The namespace is declared before the empty response element is written. The response
        // carries no data, and the result argument is always null here.
        writeNamespace(writer, NAMESPACE);
        writer.writeEmptyElement(RESPONSE_NAME, NAMESPACE);
    }
}
