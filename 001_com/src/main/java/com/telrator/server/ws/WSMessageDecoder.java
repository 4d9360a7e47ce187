/*
 * Turns a request message into input values for a procedure resource. WSDispatcher calls
 * setContext with the message context before each decode.
 */
package com.telrator.server.ws;

import com.telrator.common.ws.binding.WSOperationBinding;
import com.telrator.common.ws.binding.WSPortBinding;
import com.telrator.data.Value;
import com.telrator.server.repository.Resource;

import javax.xml.ws.handler.MessageContext;

public interface WSMessageDecoder<M, PB extends WSPortBinding, RB extends WSOperationBinding> {
    public Value[] decode(M request, PB portBinding, RB operationBinding, Resource resource);

    public void setContext(MessageContext mCtxt) ;
}
