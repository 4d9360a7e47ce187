/*
 * Routes an incoming SOAP request to a procedure or table handler, chosen by the WSDL operation
 * name. setPortBinding builds a lookup from each operation binding's resource name. dispatch reads
 * the operation QName from the message context and looks up its local part.
 */
package com.telrator.server.ws;

import com.telrator.common.ws.WSRuntimeException;
import com.telrator.common.ws.binding.WSOperationBinding;
import com.telrator.common.ws.binding.WSProcedureBinding;
import com.telrator.common.ws.binding.WSTableBinding;
import com.telrator.common.ws.binding.soap.SOAPOperationBinding;
import com.telrator.common.ws.binding.soap.SOAPPortBinding;
import com.telrator.server.request.TransactionContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.http.HTTPException;

public class SOAPDispatcher extends WSDispatcher<Source, SOAPPortBinding> {

    /**
     * Stays empty until setPortBinding runs, so any earlier dispatch ends in a 404.
     */
    private Map<String, SOAPOperationBinding> operationBindingMap = Collections.emptyMap();

    @Override
    public void setPortBinding(SOAPPortBinding portBinding) {
        super.setPortBinding(portBinding);
        // Each call replaces the whole map. If two bindings share a resource name, the later one
        // wins.
        operationBindingMap = new HashMap<String, SOAPOperationBinding>();
        for (SOAPOperationBinding operationBinding : portBinding.getOperationBindings()) {
            operationBindingMap.put(operationBinding.getResourceName(), operationBinding);
        }
    }

    @Override
    public Source dispatch(WebServiceContext wsContext,
            MessageContext context, TransactionContext tcontext, Source request) {
        QName operationName = (QName) context.get(MessageContext.WSDL_OPERATION);
        // With no operation in the context, a WSRuntimeException carrying the service name is
        // thrown.
        if (operationName == null) {
            throw new WSRuntimeException(1900228, new Object[]{portBinding.getServiceName()});
        }

        // Only the local part is matched, so the namespace plays no part in the lookup.
        WSOperationBinding operationBinding = operationBindingMap.get(operationName.getLocalPart());
        if (operationBinding instanceof WSProcedureBinding) {
            return handleProcedureRequest(operationBinding, request, tcontext, context);
        }
        if (operationBinding instanceof WSTableBinding) {
            return handleTableRequest(operationBinding, tcontext, context);
        }

        // Unknown operation names, and bindings that are neither procedures nor tables, answer
        // with HTTP 404.
        throw new HTTPException(Response.Status.NOT_FOUND.getStatusCode());
    }
}
