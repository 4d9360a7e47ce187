/*
 * Holds an operation and a URI given at construction and meets the Invoker contract by returning
 * null for any message.
 */
package com.telrator.server.soa.runtime.binding.rest.provider;

import org.apache.tuscany.sca.interfacedef.Operation;
import org.apache.tuscany.sca.invocation.Invoker;
import org.apache.tuscany.sca.invocation.Message;

public class RestBindingInvoker implements Invoker
{
    Operation operation;
    String uri;

    public RestBindingInvoker(Operation operation, String uri)
    {
        this.operation = operation;
        this.uri = uri;
    }

    public Message invoke(Message msg)
    {
        return null;
    }
}
