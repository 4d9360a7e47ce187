/*
 * Adapts an incoming servlet request to the transport context interface as a read-mostly view.
 * Getters map to request headers, request parameters, content type, character encoding and request
 * URI, while almost every setter throws. Message id, correlation id, reply-to and fault-to read as
 * null. The one write passed through is the character encoding, which only takes effect if set
 * before the request body or parameters are read.
 */
package com.telrator.server.soa.runtime.transport.http;

import com.telrator.server.soa.runtime.transport.ITransportContext;
import com.telrator.server.soa.runtime.transport.TransportContextReadException;
import com.telrator.server.soa.runtime.transport.TransportContextWriteException;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;

public class HttpRequestContext implements ITransportContext<String> {
	
    /**
     * The wrapped request; every read goes to it live and nothing is cached here.
     */
    private HttpServletRequest servletReq;
	
    public HttpRequestContext( HttpServletRequest servletReq ) {
        this.servletReq = servletReq;
    }
    
    /**
     * Servlet header lookup ignores the case of the name and gives null when the header is absent,
     * and the cast lets null through. A present header is always a String, so asking for any type
     * that is not String or one of its supertypes fails the cast and is rethrown as a read
     * exception.
     */
    public <S> S getHeader( String key, Class<S> type ) throws TransportContextReadException {
        try{
            return type.cast( servletReq.getHeader( key ) );
        }
        catch( ClassCastException e ){
            throw new TransportContextReadException ( "getHeader( " + key + ") method doesn't return object of type " + type, e );
        }
    }
	
    public <S> void setHeader( String key, S value ) throws TransportContextWriteException {
        throw new TransportContextWriteException( "HttpRequestContext is immutable" );
    }
	
    /**
     * Properties come from request parameters, i.e. query string or form fields, taking the first
     * value for the name; this cast is not wrapped, so a type mismatch propagates as
     * ClassCastException.
     */
    public <S> S getProperty( String key, Class<S> valueType ) throws TransportContextReadException {
        return valueType.cast( servletReq.getParameter( key ) );
    }

    public <S> void setProperty( String key, S value ) throws TransportContextWriteException {
        throw new TransportContextWriteException( "HttpRequestContext doesn't support properties" );
    }
	
    public String getContentType() {
        return servletReq.getContentType();
    }
	
    public void setContentType( String contentType ) throws TransportContextWriteException {
        throw new TransportContextWriteException( "HttpRequestContext doesn't support setContentType" );
    }

    public String getSoapAction() {
        return servletReq.getHeader( "soapaction" );
    }
	
    public void setSoapAction( String action ) throws TransportContextWriteException {
        throw new TransportContextWriteException( "HttpRequestContext doesn't support setSoapAction" );
    }

    public String getCharacterEncoding() {
        return servletReq.getCharacterEncoding(); 
    }
	
    /**
     * An encoding name the container does not support is wrapped in the write exception.
     */
    public void setCharacterEncoding( String enc ) throws TransportContextWriteException {
	try {
            servletReq.setCharacterEncoding( enc );
	} catch (UnsupportedEncodingException e) {
            throw new TransportContextWriteException( e );
        }
    }

    public String getMimeVersion() {
        return servletReq.getHeader( "mime-version" );
    }
	
    public void setMimeVersion( String mimeVer ) throws TransportContextWriteException {
        throw new TransportContextWriteException( "HttpRequestContext doesn't support setMimeVersion" );
    }

    public String getUserAgent() {
        return servletReq.getHeader( "user-agent" );
    }
	
    public void setUserAgent( String userAgent ) throws TransportContextWriteException {
        throw new TransportContextWriteException( "HttpRequestContext doesn't support setUserAgent" );
    }
	
    public String getMessageId( ) {
        return null;
    }
	
    public void setMessageId( String mid ) throws TransportContextWriteException {
        throw new TransportContextWriteException( "HttpRequestContext doesn't support setMessageId" );
    }
	
    public String getCorrelationId( ) {
        return null;
    }
	
    public void setCorrelationId( String mid ) {
        throw new RuntimeException( "HttpRequestContext doesn't support setCorrelationId" );
    }

    /**
     * Gives the request path without the query string, e.g. "/services/Echo" for a request to
     * "/services/Echo?wsdl".
     */
    public String getTo( ) {
        return servletReq.getRequestURI();
    }
	
    public void setTo( String dest ) throws TransportContextWriteException {
        throw new TransportContextWriteException( "HttpRequestContext doesn't support setTo" );
    }

    public String getReplyTo( ) {
        return null;
    }
	
    public void setReplyTo( String dest ) throws TransportContextWriteException {
        throw new TransportContextWriteException( "HttpRequestContext doesn't support setReplyTo" );
    }

    public String getFaultTo( ) {
        return null;
    }
	
    public void setFaultTo( String dest ) throws TransportContextWriteException {
        throw new TransportContextWriteException( "HttpRequestContext doesn't support setFaultTo" );
    }
}
