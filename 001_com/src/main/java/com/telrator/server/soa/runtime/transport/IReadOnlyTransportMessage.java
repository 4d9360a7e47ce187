package com.telrator.server.soa.runtime.transport;

import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * Represents a readable transport message
 *
 */
public interface IReadOnlyTransportMessage<D> extends ITransportMessage<D> {

    /**
     * Return a reader for streaming data from the message payload; for multipart messages, the reader should be the
     * next parsable entry in the stream.  Further accesses should return the next parsable entry, etc...
     *
     * @return A reader object that can be used to ingress data, or null if none is available.
     */
    public BufferedReader getReader() throws IOException;

    /**
     * Return an input stream for binary ingress
     *
     * @return the input stream, or null if none is available.
     */
    public InputStream getInputStream() throws IOException;

    /**
     * Return an xml reader object for the payload
     *
     * @return An XmlReader object
     * @throws IOException
     * @throws XmlException
     */
    public XmlReader getXmlReader() throws IOException, XmlException;

}
