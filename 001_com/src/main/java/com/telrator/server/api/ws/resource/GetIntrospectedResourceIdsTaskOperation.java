/*
 * Handles a request that schedules a session job collecting the identifiers of resources under a
 * path, as an introspected-identifier task. invokeInternal reads a required path and an optional
 * attribute list, schedules the job through DataSourceApi, then fetches the task back by id from
 * the current thread's session to read its expected total. The task id and total travel as a
 * two-element array to writeResponse, which wraps the common task response in this operation's
 * response element. The id returned here is the same long that
 * GetIntrospectedResourceIdsResultOperation reads as its taskId.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.cdms.datasource.introspect.task.IntrospectionSessionTask;
import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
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

public class GetIntrospectedResourceIdsTaskOperation extends ApiOperation {
    private static final String REQUEST_NAME = "getIntrospectedResourceIdsTask";
    private static final String RESPONSE_NAME = "getIntrospectedResourceIdsTaskResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";
    private static final String E_ATTRIBUTES = "attributes";
    private static final String E_PATH = "path";

        @Override
        public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(
            REQUEST_NAME,
            RESPONSE_NAME,
            ResourceSchema.GET_INTROSPECTED_RESOURCE_IDS_TASK_REQUEST,
            ResourceSchema.GET_INTROSPECTED_RESOURCE_IDS_TASK_RESPONSE,
            3 // rights
        );
    }

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) throws XmlException {
        Path path = null;
        AttributeList attrList = null;
        XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        // A repeated path or attributes element overwrites the earlier value, so the last
        // occurrence wins.
        for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if (E_ATTRIBUTES.equals(reader.getName())) {
                    attrList = ApiAttributeCoder.readAttributeList(reader);
                } else if (E_PATH.equals(reader.getName())) {
                    path = ConvertApi.convertPathString(reader.getAllCharacters());
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }
        reader.close();
        // Only path is required, and attrList may still be null here.
        testNullObject(path, E_PATH, NAMESPACE);

        // A null attrList is passed to the scheduler unchanged when no attributes element was
        // sent.
        long taskId = DataSourceApi.scheduleGetIntrospectedResourceIdsTask(tcontext.getRepositoryConnection(), path, attrList);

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

        // Both the resource namespace and the common namespace are declared before the response
        // root element is opened.
        writeNamespace(writer, NAMESPACE);
        writeNamespace(writer, "http://www.telrator.com/services/system/util/common");
        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
        ResourceCoder.writeServerTaskResponse(writer, taskId, totalResults);
        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
