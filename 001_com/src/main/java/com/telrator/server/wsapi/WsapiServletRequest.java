package com.telrator.server.wsapi;

import com.telrator.server.request.Request;
import com.telrator.server.session.Session;
import com.telrator.server.soa.runtime.transport.IReadOnlyTransportMessage;
import com.telrator.server.soa.runtime.transport.WrappedIOException;
import com.telrator.server.soa.runtime.transport.http.HttpRequestContext;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.stream.StreamReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class WsapiServletRequest
        extends HttpServletRequestWrapper
        implements IReadOnlyTransportMessage<String>
{
    static final int READ_BUFFER_SIZE = 65536;

    protected Session session;
    protected Request request;
    protected WsapiInputStream inputStream;
    protected BufferedReader reader;
    protected XmlReader xmlReader;

    public WsapiServletRequest(final HttpServletRequest httpServletRequest)
    {
        super(httpServletRequest);
    }

    /**
     * Retrieves the body of the request as binary data using a
     * <code>ServletInputStream</code>.  Only one of this method,
     * {@link #getReader} or {@link #getXmlReader} may be called to read the body.
     *
     * @return a <code>ServletInputStream</code> object containing
     *         the body of the request
     *
     * @exception java.lang.IllegalStateException   if the {@link #getReader} or {@link #getXmlReader}
     *                                      method has already been called for this request
     * @exception java.io.IOException               if an input or output exception occurs
     *
     * @see #getReader
     */
    @Override
    public ServletInputStream getInputStream() throws IOException
    {
        if (inputStream != null)
        {
            return inputStream;
        }
        else if (reader != null || xmlReader != null)
        {
            throw new IllegalStateException("getReader() or getXmlReader() has already been called.");
        }

        inputStream = new WsapiInputStream(super.getInputStream());
        inputStream.mark(READ_BUFFER_SIZE);
        if (request != null)
        {
            inputStream.setCompositeRequest(request);
        }

        return inputStream;
    }

    /**
     * Retrieves the body of the request as character data using
     * a <code>BufferedReader</code>.  The reader translates the character
     * data according to the character encoding used on the body.
     * Only one of this method, {@link #getInputStream} or {@link #getXmlReader}
     * may be called to read the body.
     *
     * @return a <code>BufferedReader</code> containing the body of the request
     *
     * @exception java.lang.IllegalStateException   if the {@link #getInputStream} or {@link #getXmlReader}
     *                                      method has already been called for this request
     * @exception java.io.IOException               if an input or output exception occurs
     *
     * @see #getInputStream
     */
    @Override
    public BufferedReader getReader() throws IOException
    {
        if (reader != null)
        {
            return reader;
        }
        else if (inputStream != null || xmlReader != null)
        {
            throw new IllegalStateException("getInputStream() or getXmlReader() has already been called.");
        }

        reader = new BufferedReader(new InputStreamReader(
                                      new WsapiInputStream(super.getInputStream()),
                                      getCharacterEncoding() != null ? getCharacterEncoding() : "ISO-8859-1")
                                   );
        return reader;
    }

    /**
     * Retrieves the body of the request using
     * a <code>{@link com.telrator.xml.XmlReader}</code>.
     * Only one of this method, {@link #getInputStream} or {@link #getReader}
     * may be called to read the body.
     *
     * @return an <code>XmlReader</code> containing the body of the request
     *
     * @exception java.lang.IllegalStateException   if the {@link #getInputStream} or {@link #getReader}
     *                                              method has already been called for this request
     * @exception java.io.IOException               if an input or output exception occurs
     *
     * @see #getInputStream
     */
    @Override
    public XmlReader getXmlReader() throws IOException, XmlException
    {
        if (xmlReader != null)
        {
            return xmlReader;
        }
        else if (reader != null || inputStream != null)
        {
            throw new IllegalStateException("getReader() or getInputStream() has already been called.");
        }

        final WsapiInputStream inputStream = new WsapiInputStream(super.getInputStream());
        inputStream.mark(READ_BUFFER_SIZE);

        xmlReader = new StreamReader(null, null, inputStream);
        if (request != null)
        {
            inputStream.setCompositeRequest(request);
        }

        return xmlReader;
    }


    @Override
    public Session getCompositeSession()
    {
        return session;
    }

    @Override
    public void setCompositeSession(final Session session)
    {
        this.session = session;
    }


    @Override
    public Request getCompositeRequest()
    {
        return request;
    }

    @Override
    public void setCompositeRequest(final Request request)
    {
        this.request = request;
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            if (inputStream != null)
            {
                inputStream.close();
            }
            if (reader != null)
            {
                reader.close();
            }
            if (xmlReader != null)
            {
                xmlReader.close();
            }
        }
        catch (XmlException e)
        {
            throw new WrappedIOException(e);
        }
    }


    /**
     * Returns this request as the transport message.
     *
     * @return this
     */
    public HttpServletRequest getMessage()
    {
        return this;
    }

    /**
     * Returns the custom {@link com.telrator.server.soa.runtime.transport.http.HttpRequestContext}
     * object wrapping this request.
     *
     * @return a {@link com.telrator.server.soa.runtime.transport.http.HttpRequestContext} object.
     *
     * @see com.telrator.server.soa.runtime.transport.http.HttpRequestContext
     */
    @Override
    public HttpRequestContext getContext()
    {
        return new HttpRequestContext(this);
    }
}
