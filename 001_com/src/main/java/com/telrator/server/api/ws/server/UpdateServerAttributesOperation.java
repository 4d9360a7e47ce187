package com.telrator.server.api.ws.server;

import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.AttributeList;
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
 * <code>updateServerAttributes(AttributeList attributes)</code>
 *
 */
public class UpdateServerAttributesOperation
extends ApiOperation {
    private static final String REQUEST_NAME = "updateServerAttributes";
    private static final String RESPONSE_NAME = "updateServerAttributesResponse";
    /**
     * Must equal ServerSchema.DEFSET_NAMESPACE. The root element and each child are checked
     * against it.
     */
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/server";

    private static final String E_ATTRIBUTES = "attributes";

    /**
     * generate the BuiltInProcedureInfo for the web service
     *
     * @return info for this operation
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME,
                          RESPONSE_NAME,
                          ServerSchema.UPDATE_SERVER_ATTRIBUTES_REQUEST,
                          ServerSchema.UPDATE_SERVER_ATTRIBUTES_RESPONSE,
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

        AttributeList attrs = null;

        // Parse to Object entity
        final XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);

        // Any child other than attributes in this namespace goes to handleUnexpectedElement. A
        // repeated attributes element replaces the list read before it.
        for (boolean hasBody = reader.firstChildElement(); hasBody; hasBody = reader.nextSiblingElement()) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if (E_ATTRIBUTES.equals(reader.getName())) {
                    // The coder reads the list starting from the current attributes element.
                    attrs = ApiAttributeCoder.readAttributeList(reader);
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }

        reader.close();
        // attrs is still null when no attributes element was read, and this is reported as a
        // missing element before the server call.
        if (attrs == null)
            throwMissingElementException(NAMESPACE, E_ATTRIBUTES);

        // The whole list goes to the server in one call, within the request's transaction context.
        ServerApi.updateServerAttributes(tcontext, attrs);


        // Pack Object entity back into XmlReader output value
        writeResponseThreaded(outValues, null);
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

        // The response is an empty element. The result passed in is always null and is not used.
        writer.writeEmptyElement(RESPONSE_NAME, NAMESPACE);
    }
}
