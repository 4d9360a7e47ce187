/*
 * Describes the batch procedure of the common utility service: it registers the request and
 * response element names with their schema entries and writes an empty batchResponse element in
 * the service namespace. Invoking it through invokeInternal always throws
 * UnsupportedOperationException, so only its description and response writing do any work.
 */
package com.telrator.server.api.ws.common;

import com.telrator.data.Value;
import com.telrator.server.api.ApiOperation;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;

/**
 * The implementation of the "batch" procedure of the SYSTEM.UTIL.COMMON service.
 * Direct invocation through this operation is not supported.
 *
 */
public class BatchOperation extends ApiOperation {

    private static final String REQUEST_NAME  = "batch";
    private static final String RESPONSE_NAME = "batchResponse";
    private static final String NAMESPACE     = "http://www.telrator.com/services/system/util/common";


    /**
     * {@inheritDoc}
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        // createInfo pairs the request and response element names with their schema entries; the
        // final argument 1 is passed through unchanged.
        return createInfo(REQUEST_NAME, RESPONSE_NAME, CommonSchema.BATCH_REQUEST,
                          CommonSchema.BATCH_RESPONSE, 1);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int invokeInternal(Request request, TransactionContext tcontext,
                                 Value[] args, Value[] outValues) throws XmlException {
        throw new UnsupportedOperationException();
    }


    /**
     * Write the response for this operation
     */
    @Override
    public void writeResponse(XmlWriter writer, Object result) throws XmlException {
        // The namespace is declared on the writer before the single empty response element, which
        // carries no content.
        writeNamespace(writer, NAMESPACE);
        writer.writeEmptyElement(RESPONSE_NAME, NAMESPACE);
    }
}
