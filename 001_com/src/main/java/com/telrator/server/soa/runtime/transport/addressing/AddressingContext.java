/*
 * Implements the transport context over a WS-Addressing SOAP header block. The SOAP action is read
 * from the first wsa:Action element found beneath the block held in soapHeaderBlock. Every other
 * getter returns null and every setter discards its argument. Destinations are typed as plain
 * Object. QName-keyed header and property overloads sit beside the String-keyed ones and behave
 * the same way.
 */
package com.telrator.server.soa.runtime.transport.addressing;

import com.telrator.server.soa.runtime.transport.ITransportContext;
import com.telrator.server.soa.runtime.transport.TransportContextReadException;
import com.telrator.server.soa.runtime.transport.TransportContextWriteException;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AddressingContext implements ITransportContext<Object> {

    /**
     * Prefix and namespace of the 2004/08 WS-Addressing draft; getSoapAction matches by namespace
     * URI, so whatever prefix a sender used does not matter.
     */
    public static final String WSA_PREFIX = "wsa";
    public static final String WSA_NS = "http://schemas.xmlsoap.org/ws/2004/08/addressing";

    /**
     * Local names of WS-Addressing elements; of these, only WSA_ACTION is read inside this class.
     */
    public static final String WSA_MESSAGE_ID = "MessageID";
    public static final String WSA_REPLY_TO = "ReplyTo";
    public static final String WSA_FAULT_TO = "FaultTo";
    public static final String WSA_ADDRESS = "Address";
    public static final String WSA_TO = "To";
    public static final String WSA_ACTION = "Action";
    public static final String WSA_ENDPOINT_REFERENCE = "EndpointReference";
    public static final String WSA_REFERENCE_PROPERTIES = "ReferenceProperties";
    public static final String WSA_REFERENCE_PARAMETERS = "ReferenceParameters";
    public static final String WSA_PORT_TYPE = "PortType";
    public static final String WSA_SERVICE_NAME = "ServiceName";
    public static final String WSA_PORT_NAME = "PortName";
    public static final String WSA_POLICY = "Policy";

    /**
     * getSoapAction() returns null while this is unset.
     */
    private Element soapHeaderBlock;

    /**
     * No content type is kept here, so this always returns null and the setter below ignores its
     * argument.
     */
    @Override
    public String getContentType() {
        return null;
    }

    @Override
    public void setContentType(String contentType) {
    }

    @Override
    public String getSoapAction() {
        // Guards the DOM lookup below, which needs a block to search.
        if (soapHeaderBlock == null) {
            return null;
        }
        // Matches namespace URI plus local name across all descendants of the block, not the block
        // itself, in document order; e.g. a block holding a wsa:Action whose text is urn:op yields
        // urn:op.
        NodeList nodes = soapHeaderBlock.getElementsByTagNameNS(WSA_NS, WSA_ACTION);
        // If several Action elements exist, only the first is used; its text content joins all
        // text nodes beneath it.
        if (nodes.getLength() > 0) {
            return nodes.item(0).getTextContent();
        }
        return null;
    }

    @Override
    public void setSoapAction(String action) {
    }

    @Override
    public String getMessageId() {
        return null;
    }

    @Override
    public void setMessageId(String mid) {
    }

    @Override
    public String getCorrelationId() {
        return null;
    }

    @Override
    public void setCorrelationId(String mid) {
    }

    /**
     * DESTINATION is bound to Object, so To, ReplyTo and FaultTo are plain Objects, and each
     * getter here returns null.
     */
    @Override
    public Object getTo() {
        return null;
    }

    @Override
    public void setTo(Object dest) {
    }

    @Override
    public Object getReplyTo() {
        return null;
    }

    @Override
    public void setReplyTo(Object dest) {
    }

    @Override
    public Object getFaultTo() {
        return null;
    }

    @Override
    public void setFaultTo(Object dest) {
    }

    @Override
    public String getCharacterEncoding() {
        return null;
    }

    /**
     * Unlike the other plain setters, this one declares TransportContextWriteException, though its
     * body throws nothing.
     */
    @Override
    public void setCharacterEncoding(String enc) throws TransportContextWriteException {
    }

    @Override
    public String getMimeVersion() {
        return null;
    }

    /**
     * The String-keyed header and property accessors ignore both key and type and return null, and
     * their setters keep nothing, so a value set is never read back.
     */
    @SuppressWarnings("unused")
    @Override
    public <S> S getHeader(String key, Class<S> type) throws TransportContextReadException {
        return null;
    }

    @SuppressWarnings("unused")
    @Override
    public <S> void setHeader(String key, S value) throws TransportContextWriteException {
    }

    @SuppressWarnings("unused")
    @Override
    public <S> S getProperty(String key, Class<S> type) throws TransportContextReadException {
        return null;
    }

    @SuppressWarnings("unused")
    @Override
    public <S> void setProperty(String key, S value) throws TransportContextWriteException {
    }

    @Override
    public void setMimeVersion(String mimeVer) {
    }

    @Override
    public String getUserAgent() {
        return null;
    }

    @Override
    public void setUserAgent(String userAgent) {
    }

    /**
     * Overloads keyed by QName with DOM Node values, picked by the compiler when the key is a
     * QName; these also return null or discard the value.
     */
    public Node getHeader(@SuppressWarnings("unused") QName key) {
        return null;
    }

    @SuppressWarnings("unused")
    public void setHeader(QName key, Node value) {
    }

    @SuppressWarnings("unused")
    public Node getProperty(QName key) {
        return null;
    }

    @SuppressWarnings("unused")
    public void setProperty(QName key, Node value) {
    }

}
