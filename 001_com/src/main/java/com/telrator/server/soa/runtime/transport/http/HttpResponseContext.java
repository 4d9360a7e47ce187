/*
 * Adapts an outgoing servlet response to the transport context interface as a mostly write-only
 * view: headers, content type, SOAP action, MIME version, user agent and character encoding are
 * written onto the response, while most getters throw read exceptions. Content type and character
 * encoding can be read back because the servlet response exposes them. Addressing and
 * message-identity fields read as null and their setters throw write exceptions. Generic headers
 * go through setHeader, which picks a typed HttpServletResponse setter by reflection from the
 * runtime class of the value.
 */
package com.telrator.server.soa.runtime.transport.http;

import com.telrator.server.soa.runtime.transport.ITransportContext;
import com.telrator.server.soa.runtime.transport.TransportContextReadException;
import com.telrator.server.soa.runtime.transport.TransportContextWriteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletResponse;

public class HttpResponseContext implements ITransportContext<String>
{
    /**
     * The wrapped response; each setter writes straight to it, so values reach the client only if
     * set before the response is committed.
     */
    private HttpServletResponse servletResp;
    
    public HttpResponseContext(HttpServletResponse servletResp)
    {
        this.servletResp = servletResp;
    }
    
    public <S> S getHeader(String key, Class<S> type) throws TransportContextReadException
    {
        throw new TransportContextReadException( "HttpResponseContext doesn\'t allow reading headers" );
    }
    
    public <S> void setHeader(String key, S value) throws TransportContextWriteException
    {
        // A null value fails here with NullPointerException before any method is looked up, so the
        // value must be non-null.
        Class vclass = value.getClass();
        // The method name comes from the runtime class of the value. For example, a String value
        // gives "setHeader" and an Integer gives "setIntHeader".
        String methodName   = (value instanceof String) ? "setHeader"
                            : (value instanceof Integer) ? "setIntHeader"
                            : "set"+vclass.getSimpleName()+"Header";
        // Integer maps to the primitive type because setIntHeader is declared with int, and a
        // lookup with Integer.class would find nothing. Any other class is used as is, so a Long
        // yields "setLongHeader", which HttpServletResponse does not declare, and ends in the
        // method-not-found write exception.
        Class ptype = (value instanceof Integer) ? int.class : vclass;
        try {
            // Looked up on HttpServletResponse with the header name and one value parameter of
            // that type. No match is reported as TransportContextWriteException.
            Method m = HttpServletResponse.class.getMethod(methodName, String.class, ptype);
            // Reflection unboxes an Integer to int for the call; setHeader and setIntHeader
            // replace any existing header of the same name.
            m.invoke(servletResp, key, value);
        }
        catch (NoSuchMethodException e) {
            throw new TransportContextWriteException( (methodName + "() method not found on HttpResponseContext"), e );
        }
        catch (InvocationTargetException e) {
            // InvocationTargetException wraps an exception thrown by the servlet method itself.
            throw new TransportContextWriteException( (methodName + "() method cannot be invoked on HttpResponseContext"), e );
        }
        catch (IllegalAccessException e) {
            throw new TransportContextWriteException( (methodName + "() method cannot be invoked on HttpResponseContext due to access violation"), e );
        }
    }
    
    public <S> S getProperty(String key, Class<S> valueType) throws TransportContextReadException
    {
        throw new TransportContextReadException( "HttpResponseContext doesn\'t support properties" );
    }
    
    public <S> void setProperty(String key, S value) throws TransportContextWriteException
    {
        throw new TransportContextWriteException( "HttpResponseContext doesn\'t support properties" );
    }
    
    public String getContentType()
    {
        return servletResp.getContentType();
    }
    
    /**
     * A content type carrying a charset also sets the response encoding, so whichever of this and
     * setCharacterEncoding runs later decides the charset.
     */
    public void setContentType(String contentType)
    {
        servletResp.setContentType(contentType);
    }

    public String getSoapAction() throws TransportContextReadException
    {
        throw new TransportContextReadException( "HttpResponseContext doesn\'t support getSoapAction" );
    }
    
    public void setSoapAction(String action)
    {
        servletResp.setHeader("SOAPAction", action);
    }

    public String getCharacterEncoding()
    {
        return servletResp.getCharacterEncoding();
    }
    
    /**
     * Has no effect once the response is committed or getWriter has been called.
     */
    public void setCharacterEncoding(String enc)
    {
        servletResp.setCharacterEncoding(enc);
    }

    public String getMimeVersion() throws TransportContextReadException
    {
        throw new TransportContextReadException( "HttpResponseContext doesn\'t support getMimeVersion" );
    }
    
    public void setMimeVersion(String mimeVer)
    {
        servletResp.setHeader("mime-version", mimeVer);
    }

    public String getUserAgent() throws TransportContextReadException
    {
        throw new TransportContextReadException( "HttpResponseContext doesn\'t support getUserAgent" );
    }
    
    public void setUserAgent(String userAgent)
    {
        servletResp.setHeader ("user-agent", userAgent);
    }
    
    public String getMessageId( )
    {
        return null;
    }

    public void setMessageId(String mid) throws TransportContextWriteException
    {
        throw new TransportContextWriteException( "HttpResponseContext doesn\'t support setMessageId" );
    }

    public String getCorrelationId( )
    {
        return null;
    }

    public void setCorrelationId(String mid) throws TransportContextWriteException
    {
        throw new TransportContextWriteException( "HttpResponseContext doesn\'t support setCorrelationId" );
    }

    public String getTo( )
    {
        return null;
    }

    public void setTo(String dest) throws TransportContextWriteException
    {
        throw new TransportContextWriteException( "HttpResponseContext doesn\'t support setTo" );
    }

    public String getReplyTo( )
    {
        return null;
    }

    public void setReplyTo(String dest) throws TransportContextWriteException
    {
        throw new TransportContextWriteException( "HttpResponseContext doesn\'t support setReplyTo" );
    }

    public String getFaultTo( )
    {
        return null;
    }

    public void setFaultTo(String dest) throws TransportContextWriteException
    {
        throw new TransportContextWriteException( "HttpResponseContext doesn\'t support setFaultTo" );
    }
}
