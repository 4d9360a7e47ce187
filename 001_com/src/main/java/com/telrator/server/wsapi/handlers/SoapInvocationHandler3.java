/*
 * Handles bare messages with no envelope. The response hooks write nothing around the payload, and
 * request preprocessing only moves the reader onto the document's root element.
 */
package com.telrator.server.wsapi.handlers;

import com.telrator.server.repository.WsPort;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.session.Session;
import com.telrator.server.soa.runtime.core.ISessionErrorHandler;
import com.telrator.server.soa.runtime.implementation.cis.dispatch.DispatchInfo;
import com.telrator.server.soa.runtime.transport.IReadOnlyTransportMessage;
import com.telrator.server.soa.runtime.transport.IWritableTransportMessage;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;

import java.io.IOException;

public class SoapInvocationHandler3 extends SoapInvocationHandler
{
    public SoapInvocationHandler3(IReadOnlyTransportMessage request,
            IWritableTransportMessage response,
            ISessionErrorHandler errorHandler, Session session, TransactionContext tcontext,
            WsPort resource)
    {
        super(request, response, errorHandler, session, tcontext, resource);
    }

    /**
     * No declaration or wrapper element is written, so the payload is the whole response document.
     */
    @Override
    protected void preProcessResponse(DispatchInfo dispatchInfo,
            XmlWriter xmlWriter)
            throws IOException
    {
        
    }

    /**
     * Unlike the envelope variant, this hook writes no closing tags and does not flush.
     */
    @Override
    protected void postProcessResponse(DispatchInfo dispatchInfo,
            XmlWriter xmlWriter)
            throws IOException
    {
    }

    @Override
    protected void preProcessRequest(DispatchInfo dispatchInfo,
            XmlReader reader)
            throws IOException, XmlException
    {
        // Whatever element is the root becomes the reader's position, with no check on its name or
        // namespace. Only a document with no element fails.
        if(!reader.firstChildElement())
        {
            throw new IOException("Envelope has no root element");
        }
    }

}
