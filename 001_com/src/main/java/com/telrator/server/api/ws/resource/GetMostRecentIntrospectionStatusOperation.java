/*
 * Parses an XML request naming a path and, optionally, a detail level. It fetches the most recent
 * introspection status for that path through the transaction's repository connection and writes it
 * back as XML. invokeInternal packs the status and the detail level into a two-element array.
 * writeResponse unpacks it by position, with the status at index 0 and the detail as an Integer at
 * index 1.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.cdms.datasource.introspect.IntrospectionStatus;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetMostRecentIntrospectionStatusOperation
    extends ApiOperation
{

    private static final String REQUEST_NAME = "getMostRecentIntrospectionStatus";
    private static final String RESPONSE_NAME = "getMostRecentIntrospectionStatusResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";

    private static final String E_PATH = "path";
    private static final String E_DETAIL = "detail";

    @Override
    public BuiltInProcedureInfo
    getBuiltInProcedureInfo()
    {
        return createInfo(REQUEST_NAME, RESPONSE_NAME,
                          ResourceSchema.GET_MOST_RECENT_INTROSPECTION_STATUS_REQUEST,
                          ResourceSchema.GET_MOST_RECENT_INTROSPECTION_STATUS_RESPONSE,
                          3);
    }

    @Override
    public int
    invokeInternal(Request request,
                   TransactionContext tcontext,
                   Value[] argsIn,
                   Value[] argsOut)
        throws XmlException
    {
        Path path = null;
        // detail starts at 1 and stays 1 when the request has no detail element; only path is
        // mandatory.
        int detail = 1;

        XmlReader reader = argsIn[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        // Children can come in any order, and a repeated path or detail replaces the earlier
        // value. detail is converted as soon as it is read, so any exception from that conversion
        // arises inside the loop, before path is checked.
        for (boolean found = reader.firstChildElement(); found; found = reader.nextSiblingElement()) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if (E_PATH.equals(reader.getName())) {
                    path = ConvertApi.convertPathString(reader.getAllCharacters());
                } else if (E_DETAIL.equals(reader.getName())) {
                    detail = ConvertApi.convertDetailStringToInt(reader.getAllCharacters());
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }
        reader.close();

        testNullObject(path, E_PATH, NAMESPACE);

        // The detail level is not passed to the lookup. It only shapes how writeResponse writes
        // the status.
        IntrospectionStatus result =
            DataSourceApi.getMostRecentIntrospectionStatus(tcontext.getRepositoryConnection(), path);

        // Integer.valueOf boxes detail for index 1, which matches the cast in writeResponse.
        writeResponseNoThread(argsOut, new Object[]{ result, Integer.valueOf(detail) });

        return 0;
    }

    @Override
    public void
    writeResponse(XmlWriter writer,
                  Object result)
        throws XmlException
    {
        Object[] array = (Object[])result;
        IntrospectionStatus resource = (IntrospectionStatus)array[0];
        int detail = ((Integer)array[1]).intValue();

        writeNamespace(writer, NAMESPACE);
        writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
        // The status is written at the detail level taken from the array. For example, a request
        // without a detail element is written at level 1.
        ResourceCoder.writeIntrospectionStatus(writer, resource, null, detail, true);
        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }

}
