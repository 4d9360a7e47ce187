/*
 * Handles the cancelServerTask procedure of the common utility service. invokeInternal reads the
 * single XML argument, which must be a cancelServerTask document in the service namespace, and
 * takes the text of its taskId child. It then parses that text as a long and passes it to
 * TaskManager.cancelTask. Finally it writes the reply with a null result through
 * writeResponseNoThread; writeResponse renders that reply as an empty cancelServerTaskResponse
 * element.
 */
package com.telrator.server.api.ws.common;

import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.task.TaskManager;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

/**
 * The implementation of the "cancelServerTask" procedure of the SYSTEM.UTIL.COMMON service.
 * This procedure takes as input the task identifier of a task on the server and requests cancellation of that task.
 *
 */
public class CancelServerTaskOperation extends ApiOperation {

    private static final String REQUEST_NAME  = "cancelServerTask";
    private static final String RESPONSE_NAME = "cancelServerTaskResponse";
    private static final String NAMESPACE     = "http://www.telrator.com/services/system/util/common";

    private static final String E_TASK_ID = "taskId";


    /**
     * {@inheritDoc}
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        return createInfo(REQUEST_NAME, RESPONSE_NAME, CommonSchema.CANCEL_SERVER_TASK_REQUEST,
                          CommonSchema.CANCEL_SERVER_TASK_RESPONSE, 3);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int invokeInternal(Request request, TransactionContext tcontext,
                                 Value[] args, Value[] outValues) throws XmlException {
        String taskId = null;
        // Read input
        XmlReader reader = args[0].getXmlReader();
        // The finally block closes the reader even when the document check or an unexpected child
        // throws, so the argument's reader is released before any task work.
        try {
        testDocumentElement(reader, REQUEST_NAME, NAMESPACE);
        for ( boolean hasNext = reader.firstChildElement(); hasNext; hasNext = reader.nextSiblingElement() ) {
            if ( NAMESPACE.equals(reader.getNamespaceURI()) ) {
                if ( E_TASK_ID.equals(reader.getName()) ) {
                    // If taskId appears more than once, the last occurrence wins.
                    taskId = reader.getAllCharacters();
                } else {
                    handleUnexpectedElement(reader);
                }
            } else {
                handleUnexpectedElement(reader);
            }
        }
        } finally {
        reader.close();
        }
        // A request without taskId is rejected here, before parsing. A non-numeric value such as
        // 12a still fails in Long.parseLong with a NumberFormatException.
        testNullObject(taskId, E_TASK_ID, NAMESPACE);
        // Cancel task
        TaskManager.cancelTask(Long.parseLong(taskId));
        // Write response
        writeResponseNoThread(outValues, null);
        // Returns 0 after the response has been written; the reply holds no data.
        return 0;
    }


    /**
     * Write the response for this operation
     */
    @Override
    public void writeResponse(XmlWriter writer, Object exists) throws XmlException {
        writeNamespace(writer, NAMESPACE);
        writer.writeStartElement(RESPONSE_NAME, NAMESPACE);
        writer.writeEndElement(RESPONSE_NAME, NAMESPACE);
    }
}
