/*
 * Generic JAX-WS Provider that passes each request, together with the injected WebServiceContext,
 * to its dispatcher and returns the response cast to T. setDispatcher must be called before the
 * first invocation.
 */
package com.telrator.server.ws;

import javax.annotation.Resource;
import javax.xml.ws.Provider;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceProvider;

@WebServiceProvider
public class WSProvider<T,D extends WSDispatcher> implements Provider<T> {

    @Resource
    protected WebServiceContext wsContext;

    protected D dispatcher;

    public D getDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(D dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public T invoke(T request) {
        return (T) dispatcher.dispatchRequest(wsContext, request);
    }

}
