/*
 * Serves a request for the results of a previously scheduled job that collects introspected
 * resource identifiers. invokeInternal accepts taskId, block and page only in the common
 * namespace. It fetches the matching result from DataSourceApi and hands it to
 * writeResponseNoThread as a one-element array. writeResponse encodes the task status, an optional
 * lastUpdate and the identifiers as a path-and-type list inside the response element.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.cdms.datasource.introspect.task.GetIntrospectedResourceIdsResult;
import com.telrator.common.Page;
import com.telrator.common.api.ConvertApi;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetIntrospectedResourceIdsResultOperation extends ApiOperation
{
    private static final String REQUEST_NAME = "getIntrospectedResourceIdsResult";
    private static final String RESPONSE_NAME = "getIntrospectedResourceIdsResultResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";
    private static final String COMMON_NAMESPACE = "http://www.telrator.com/services/system/util/common";
    private static final String E_BLOCK = "block";
    private static final String E_TASK_ID = "taskId";
    private static final String E_PAGE = "page";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo()
    {
        return createInfo(
            REQUEST_NAME,
            RESPONSE_NAME,
            ResourceSchema.GET_INTROSPECTED_RESOURCE_IDS_RESULT_REQUEST,
            ResourceSchema.GET_INTROSPECTED_RESOURCE_IDS_RESULT_RESPONSE,
            3 // rights
        );
    }

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) throws XmlException
    {
        String pathString = null;
        String taskIdString = null;
        // block stays false and page stays null when their elements are missing from the request.
        boolean block = false;
        Page page = null;
        XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement())
        {
            // Children in the resource namespace are never accepted here; every valid child must
            // use the common namespace.
            if (NAMESPACE.equals(reader.getNamespaceURI()))
            {
                handleUnexpectedElement(reader);
            }
            else if (COMMON_NAMESPACE.equals(reader.getNamespaceURI()))
            {
                if (E_TASK_ID.equals(reader.getName())) {
                    taskIdString = reader.getAllCharacters();
                } else if (E_BLOCK.equals(reader.getName())) {
                    block = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
                } else if (E_PAGE.equals(reader.getName())) {
                    // The page element is decoded by ResourceCoder as a structure rather than read
                    // as text.
                    page = ResourceCoder.readPage(reader);
                } else {
                    handleUnexpectedElement(reader);
                }
            }
            else
            {
                handleUnexpectedElement(reader);
            }
        }
        reader.close();
        // A missing taskId is reported against the common namespace, which is where the element is
        // read from.
        testNullObject(taskIdString, E_TASK_ID, COMMON_NAMESPACE);

        // The id is parsed as a long, the same type returned when the introspected-id task is
        // scheduled.
        long taskId = ConvertApi.convertLongStringToLong(taskIdString);
        GetIntrospectedResourceIdsResult result =
            DataSourceApi.getIntrospectedResourceIdsResult(taskId, block, page);

        writeResponseNoThread(
            outValues,
            new Object[] { result }
        );
        return 0;
    }

    @Override
    public void writeResponse(XmlWriter writer, Object obj) throws XmlException
    {
        final Object[] params = (Object[]) obj;
        // params[0] is the single result object placed in the array by invokeInternal.
        final GetIntrospectedResourceIdsResult result = (GetIntrospectedResourceIdsResult) params[0];

        writeNamespace(writer, NAMESPACE);
        writeNamespace(writer, COMMON_NAMESPACE);
        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
        ResourceCoder.writeServerTaskResultResponse(writer, result);
        // lastUpdate is written only when the result has one, and it sits between the task status
        // and the identifier list.
        writeElementUnlessNull(writer, "lastUpdate", NAMESPACE, result.getLastUpdate());
        // These identifiers are written as a path-and-type list rather than an
        // introspectable-resource list.
        ResourceCoder.writePathTypeList(writer, result.getResourceIdentifiers());
        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
