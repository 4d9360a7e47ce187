/*
 * Handles the updateConnector request. invokeInternal parses a connector description through
 * ResourceCoder.readConnector, along with a detail string, and applies it with
 * UpdateResourceApi.updateConnector inside the caller's transaction. The detail level and the
 * returned metadata are passed as a pair through writeResponseNoThread to writeResponse.
 * writeResponse encodes the result with ResourceCoder.writeConnector inside the response element.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.common.api.ConvertApi;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.ApiConnector;
import com.telrator.server.api.core.UpdateResourceApi;
import com.telrator.server.repository.Connector;
import com.telrator.server.repository.Metadata;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class UpdateConnectorOperation extends ApiOperation {

    private static final String REQUEST_NAME     = "updateConnector";
    private static final String RESPONSE_NAME    =  REQUEST_NAME + "Response";
    private static final String NAMESPACE        = "http://www.telrator.com/services/system/admin/resource";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {

        return createInfo(REQUEST_NAME, RESPONSE_NAME,
                          ResourceSchema.UPDATE_CONNECTOR_REQUEST,
                          ResourceSchema.UPDATE_CONNECTOR_RESPONSE,
                          3);
    }

    @Override
    public int invokeInternal(Request request,
                              TransactionContext tcontext,
                              Value[] values,
                              Value[] outValues) throws XmlException {

        String detailString = null;

        XmlReader xr = values[0].getXmlReader();

        // Stays null unless a connector element is present; a repeated connector element replaces
        // the one read before it.
        ApiConnector c = null;

        testDocumentElement(xr, REQUEST_NAME, NAMESPACE);
        for (boolean next = xr.firstChildElement(); next; next = xr.nextSiblingElement()) {
            if (NAMESPACE.equals(xr.getNamespaceURI())) {
                if ("connector".equals(xr.getName())) {
                    c = ResourceCoder.readConnector(xr);
                } else if ("detail".equals(xr.getName())) {
                    detailString = xr.getAllCharacters();
                } else {
                    handleUnexpectedElement(xr);
                }
            } else {
                handleUnexpectedElement(xr);
            }
        }
        xr.close();

        // Boxed so it can share the response array with the metadata returned by updateConnector.
        Integer detail = new Integer(ConvertApi.convertDetailStringToInt(detailString));

        Metadata metadata = UpdateResourceApi.updateConnector(tcontext, c);

        writeResponseNoThread(outValues, new Object[] { detail, metadata });
        return 0;
    }

    @Override
    public void writeResponse(XmlWriter xw, Object o) throws XmlException {

        // The array built in invokeInternal is read back by position: the detail comes first, and
        // the second entry is used as a Connector.
        Object[] response = (Object[]) o;

        xw.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
        writeNamespace(xw, NAMESPACE);
        xw.writeStartElement(RESPONSE_NAME, NAMESPACE);

        Integer detail = (Integer) response[0];
        Connector connector = (Connector) response[1];
        ResourceCoder.writeConnector(xw, detail, connector);

        xw.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
