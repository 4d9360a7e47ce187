/*
 * Handles a web-service request that starts a background job listing the fields of one
 * introspectable resource. invokeInternal reads a resource path, an optional data source path and
 * a data source type from the request XML. It builds the job through DataSourceApi, schedules it
 * on the transient TaskManager, and passes the new task id and expected result count to
 * writeResponseNoThread. writeResponse turns that same two-element array back into the response
 * element, so the order {taskId, totalResults} must stay the same in both methods.
 */
package com.telrator.server.api.ws.resource;

import com.telrator.cdms.datasource.introspect.task.GetIntrospectableResourceFieldsTask;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.api.core.DataSourceApi;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.task.TaskManager;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

public class GetIntrospectableResourceFieldsTaskOperation extends ApiOperation {
    private static final String REQUEST_NAME = "getIntrospectableResourceFieldsTask";
    private static final String RESPONSE_NAME = "getIntrospectableResourceFieldsTaskResponse";
    private static final String NAMESPACE = "http://www.telrator.com/services/system/admin/resource";
    private static final String E_DS_PATH = "dsPath";
    private static final String E_PATH = "path";
    private static final String E_DS_TYPE = "dsType";

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(
            REQUEST_NAME,
            RESPONSE_NAME,
            null, // requestSchema
            null, // responseSchema
            3 // rights
        );
    }

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) throws XmlException {

        String dsPathString = null;
        Path path = null;
        String dsTypeString = null;
        XmlReader reader = args[0].getXmlReader();
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        // Each child element is visited once in document order, and a repeated dsPath, path or
        // dsType overwrites the earlier value, so the last occurrence wins.
        for (boolean next = reader.firstChildElement(); next; next = reader.nextSiblingElement()) {
            if (NAMESPACE.equals(reader.getNamespaceURI())) {
                if (E_DS_PATH.equals(reader.getName())) {
                    dsPathString = reader.getAllCharacters();
                } else if (E_PATH.equals(reader.getName())) {
                    path = ConvertApi.convertPathString(reader.getAllCharacters());
                } else if (E_DS_TYPE.equals(reader.getName())) {
                    dsTypeString = reader.getAllCharacters();
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }
        reader.close();
        // Only path and dsType are required; dsPath may be absent and is given a default just
        // below.
        testNullObject(path, E_PATH, NAMESPACE);
        testNullObject(dsTypeString, E_DS_TYPE, NAMESPACE);

        // Handle dsPath, allowed to be empty
        if (dsPathString == null) {
            dsPathString = "";
        }

        // An absent dsPath is converted from the empty string, so the job gets a converted value
        // rather than a null path.
        Path dsPath = ConvertApi.convertPathString(dsPathString);
        short type = -1;
        if (dsTypeString != null) {
            type = ConvertApi.convertTypeStringToMetadataType(dsTypeString);
        }

        // The job object is created here but not yet running; it is kept in a local variable so
        // its expected total can be read after scheduling.
        GetIntrospectableResourceFieldsTask task =
            DataSourceApi.getIntrospectableResourceFields(tcontext.getRepositoryConnection(), path, dsPath, type);

        // The task goes to the transient TaskManager instance, and the id it returns is the one
        // the response reports to the caller.
        TaskManager transientTaskManager = TaskManager.getTransientInstance();
        long taskId = transientTaskManager.scheduleTask(task);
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
        // obj is the array built in invokeInternal: index 0 is the long task id boxed as a Long,
        // and index 1 is an Integer total or null.
        final Object[] params = (Object[]) obj;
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
