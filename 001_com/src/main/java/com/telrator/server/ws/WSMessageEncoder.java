/*
 * Encodes an executed request as a message of type M. WSDispatcher sets the message context first
 * and may replace the result with an error text when getThrowables is non-empty.
 */
package com.telrator.server.ws;

import com.telrator.common.ws.binding.WSOperationBinding;
import com.telrator.common.ws.binding.WSPortBinding;
import com.telrator.server.request.Request;

import java.util.Stack;

import javax.xml.ws.handler.MessageContext;

public interface WSMessageEncoder<M, PB extends WSPortBinding, RB extends WSOperationBinding> {
    public M encode(PB portBinding, RB operationBinding, Request request);
    public void setMessageContext(MessageContext messageContext);
    public Stack<Throwable> getThrowables() ;
}
