/*
 * Answers a web-service request for the results of an earlier introspectable-resource-identifier
 * job, found by its task id. invokeInternal reads a task id, a block flag and an optional page,
 * but only from the common namespace. It asks DataSourceApi for the result and hands it to
 * writeResponseNoThread as a one-element array. writeResponse unpacks that array and writes the
 * task result status, an optional lastUpdate element and the resource identifier list, in that
 * order, inside the response element.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.cdms.datasource.introspect.task.GetIntrospectableResourceIdsResult;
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

public class GetIntrospectableResourceIdsResultOperation extends ApiOperation {
    private static final String REQUEST_NAME = "getIntrospectableResourceIdsResult";
    private static final String RESPONSE_NAME = "getIntrospectableResourceIdsResultResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";
    private static final String COMMON_NAMESPACE = "http://www.telrator.com/services/system/util/common";
    private static final String E_BLOCK = "block";
    private static final String E_TASK_ID = "taskId";
    private static final String E_PAGE = "page";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(
            REQUEST_NAME,
            RESPONSE_NAME,
            ResourceSchema.GET_INTROSPECTABLE_RESOURCE_IDENTIFIERS_RESULT_REQUEST,
            ResourceSchema.GET_INTROSPECTABLE_RESOURCE_IDENTIFIERS_RESULT_RESPONSE,
            3 // rights
        );
    }

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) throws XmlException {

        String taskIdString = null;
        // block stays false when the request has no block element, and page stays null when no
        // page element is sent.
        boolean block = false;
        Page page = null;
        XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
            // All accepted children live in the common namespace, so any child in the resource
            // namespace goes to handleUnexpectedElement, even one named taskId.
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                handleUnexpectedElement(reader);
            } else if (COMMON_NAMESPACE.equals(reader.getNamespaceURI())) {
                if (E_TASK_ID.equals(reader.getName())) {
                    taskIdString = reader.getAllCharacters();
                } else if (E_BLOCK.equals(reader.getName())) {
                    block = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
                } else if (E_PAGE.equals(reader.getName())) {
                    // The page element is decoded as a structure by ResourceCoder, not read as
                    // plain text like taskId and block.
                    page = ResourceCoder.readPage(reader);
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }
        reader.close();
        // Only the task id is required; block and page keep their defaults if omitted.
        testNullObject(taskIdString, E_TASK_ID, NAMESPACE);

        int taskId = ConvertApi.convertIntegerStringToInteger(taskIdString);
        // block and page are passed to DataSourceApi unchanged, together with the parsed id.
        GetIntrospectableResourceIdsResult result =
            DataSourceApi.getIntrospectableResourceIdsResult(taskId, block, page);

        writeResponseNoThread(
            outValues,
            new Object[] { result }
        );
        return 0;
    }

    @Override
    public void writeResponse(XmlWriter writer, Object obj) throws XmlException {
        final Object[] params = (Object[]) obj;
        // params[0] is the single result object placed in the array by invokeInternal.
        final GetIntrospectableResourceIdsResult result = (GetIntrospectableResourceIdsResult) params[0];

        writeNamespace(writer, NAMESPACE);
        writeNamespace(writer, COMMON_NAMESPACE);
        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
        ResourceCoder.writeServerTaskResultResponse(writer, result);
        // lastUpdate is written only when the result has one, and it sits between the task status
        // and the identifier list.
        writeElementUnlessNull(writer, "lastUpdate", NAMESPACE, result.getLastUpdate());
        // The identifiers are written as an introspectable-resource list, which differs from the
        // path-and-type list used by the introspected variant.
        ResourceCoder.writeIntrospectableResourceList(writer, result.getResourceIdentifiers());
        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
