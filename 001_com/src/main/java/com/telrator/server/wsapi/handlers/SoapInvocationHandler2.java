/*
 * Wraps outgoing responses in a SOAP 1.1 Envelope and Body and unwraps incoming requests, by
 * overriding three hooks of the parent handler. preProcessResponse opens the XML declaration,
 * Envelope and Body. postProcessResponse closes Body, then Envelope, and flushes, so the two only
 * yield well-formed output when called in that order with the payload written in between.
 * preProcessRequest walks the reader from the document root past Envelope and an optional Header,
 * and leaves it on the first element inside Body. XML failures in the response hooks reach callers
 * as IOException.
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

public class SoapInvocationHandler2 extends SoapInvocationHandler
{
    public SoapInvocationHandler2(IReadOnlyTransportMessage request,
            IWritableTransportMessage response,
            ISessionErrorHandler errorHandler, Session session, TransactionContext tcontext,
            WsPort resource)
    {
        super(request, response, errorHandler, session, tcontext, resource);
    }

    @Override
    protected void preProcessResponse(DispatchInfo dispatchInfo,
            XmlWriter xmlWriter)
            throws IOException
    {
        try
        {
            // The declaration has to precede every element. The schema-instance namespace is
            // registered before any element is started.
            xmlWriter.writeXmlDeclaration();
            xmlWriter.writeNamespace("http://www.w3.org/2001/XMLSchema-instance");
            xmlWriter.writeStartElement("Envelope",
                                        "http://schemas.xmlsoap.org/soap/envelope/");
            xmlWriter.writeStartElement("Body",
                                        "http://schemas.xmlsoap.org/soap/envelope/");
        }
        catch (XmlException e)
        {
            // The hook may only throw IOException, so the XmlException is attached as the cause
            // instead of being lost; initCause returns Throwable, hence the cast.
            throw (IOException) new IOException().initCause(e);
        } 
    }

    @Override
    protected void postProcessResponse(DispatchInfo dispatchInfo,
            XmlWriter xmlWriter)
            throws IOException
    {
        try
        {
            // Elements close in the reverse of the order preProcessResponse opened them, Body
            // before Envelope.
            xmlWriter.writeEndElement("Body",
                                      "http://schemas.xmlsoap.org/soap/envelope/");
            xmlWriter.writeEndElement("Envelope",
                                      "http://schemas.xmlsoap.org/soap/envelope/");
            // Flushing after the last closing tag makes sure the completed envelope is written
            // out.
            xmlWriter.flush();
        }
        catch (XmlException e)
        {
            throw (IOException) new IOException().initCause(e);
        } 
    }

    @Override
    protected void preProcessRequest(DispatchInfo dispatchInfo,
            XmlReader reader)
            throws IOException, XmlException
    {
        // The document's first element must be Envelope in the SOAP envelope namespace. A wrong
        // name, a wrong namespace or a document with no element all fail.
        if(!reader.firstChildElement() ||
                !"http://schemas.xmlsoap.org/soap/envelope/".equals(reader.getNamespaceURI()) ||
                !"Envelope".equals(reader.getName()))
        {
            throw new IOException("Expecting " + Q_E_ENVELOPE + ".");
        }
        
        // The Envelope's first child element may be either Header or Body, and it must be in the
        // envelope namespace.
        if(!reader.firstChildElement() || !"http://schemas.xmlsoap.org/soap/envelope/".equals(reader.getNamespaceURI()) ||
            (!"Header".equals(reader.getName()) && !"Body".equals(reader.getName())))
        {
            throw new IOException("Expecting " + Q_E_HEADER + " or " + Q_E_BODY + ".");
        }
        
        // A Header is stepped over without its content being read, and its next sibling must be
        // Body: Envelope>Header>Body passes, Envelope>Header>Other fails.
        if(("Header").equals(reader.getName()))
        {
            if(!reader.nextSiblingElement() || !"http://schemas.xmlsoap.org/soap/envelope/".equals(reader.getNamespaceURI()) ||
                !"Body".equals(reader.getName()))
            {
                throw new IOException("Expecting " + Q_E_BODY + ".");                
            }
        }
        
        // Move the reader onto the first element inside the Body
        if(!reader.firstChildElement())
        {
            // An empty Body is rejected, so a successful return always leaves the reader on a
            // payload element.
            throw new IOException(Q_E_BODY + " has no element content.");                
        }
    }

}
