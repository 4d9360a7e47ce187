/*
 * Handles a request that schedules a session job gathering the identifiers of introspectable
 * resources under a path. invokeInternal reads a required path, an optional attribute list, an
 * optional container id and a recurse flag. It rejects container ids whose type is neither 8 nor
 * 1, then schedules the job through DataSourceApi. Next it looks the task up by id in the session
 * bound to the current thread to read its expected total. writeResponse receives the task id and
 * total as a two-element array.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.cdms.datasource.introspect.task.IntrospectionSessionTask;
import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.session.SessionTlv;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetIntrospectableResourceIdsTaskOperation extends ApiOperation {
    private static final String REQUEST_NAME = "getIntrospectableResourceIdsTask";
    private static final String RESPONSE_NAME = "getIntrospectableResourceIdsTaskResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";
    private static final String E_ATTRIBUTES = "attributes";
    private static final String E_DS_CONTAINER_ID = "dsContainerId";
    private static final String E_PATH = "path";
    private static final String E_RECURSE = "recurse";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(
            REQUEST_NAME,
            RESPONSE_NAME,
            ResourceSchema.GET_INTROSPECTABLE_RESOURCE_IDS_TASK_REQUEST,
            ResourceSchema.GET_INTROSPECTABLE_RESOURCE_IDS_TASK_RESPONSE,
            3 // rights
        );
    }

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) throws XmlException {

        Path path = null;
        AttributeList attrList = null;
        PathTypeSubtype dsContainerId = null;
        // recurse is true unless the request has a recurse element that converts to false.
        boolean recurse = true;
        XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if (E_ATTRIBUTES.equals(reader.getName())) {
                    // The attribute list is decoded as a nested structure by ApiAttributeCoder,
                    // and it stays null if no attributes element is present.
                    attrList = ApiAttributeCoder.readAttributeList(reader);
                } else if (E_PATH.equals(reader.getName())) {
                    path = ConvertApi.convertPathString(reader.getAllCharacters());
                } else if (E_DS_CONTAINER_ID.equals(reader.getName())) {
                    // The container id is decoded by ResourceCoder as a combined path, type and
                    // subtype, not as plain text.
                    dsContainerId = ResourceCoder.readPathTypeSubtype(reader);
                } else if (E_RECURSE.equals(reader.getName())) {
                    recurse = ConvertApi.convertBooleanStringToBoolean(reader.getAllCharacters());
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }
        reader.close();
        testNullObject(path, E_PATH, NAMESPACE);

        // When no container id is sent, the type check is skipped and null is passed to the
        // scheduler.
        if (dsContainerId != null) {
            // Only container types 8 and 1 are accepted
            int type = dsContainerId.getType();
            if (type != 8 &&
                type != 1) {
                // The check runs before scheduling, so a rejected container type leaves no task
                // behind, and the offending container id is passed as the error's argument.
                throw new ApiException("IllegalArgument",
                                       9901024,
                                       new Object[] { dsContainerId });
            }
        }

        // Unlike the fields operation, this scheduler returns only the id, so the task object must
        // be fetched separately below.
        long taskId = DataSourceApi.scheduleGetIntrospectableResourceIdsTask(
            tcontext.getRepositoryConnection(),
            path,
            attrList,
            dsContainerId,
            recurse);

        // Grab the task object back so we can get the expected total results for the response
        IntrospectionSessionTask task = SessionTlv.getSessionInThread().getTask(taskId, IntrospectionSessionTask.class);
        // The expected total may be null, and writeResponse passes a null total on unchanged.
        Integer totalResults = task.getExpectedTotalResults();

        writeResponseNoThread(
            outValues,
            new Object[] { taskId, totalResults }
        );
        return 0;
    }

    @Override
    public void writeResponse(XmlWriter writer, Object obj) throws XmlException {
        final Object[] params = (Object[]) obj;
        // params[0] is the long task id boxed as a Long, and params[1] is the Integer total or
        // null, matching the array built in invokeInternal.
        final Long taskId = (Long) params[0];
        final Integer totalResults = params[1] == null ? null : (Integer) params[1];

        writeNamespace(writer, NAMESPACE);
        writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
        // The task id and total are encoded by ResourceCoder inside this operation's own response
        // element.
        ResourceCoder.writeServerTaskResponse(writer, taskId, totalResults);
        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
