/*
 * A JAX-WS binding id whose codec decodes requests with the XML/HTTP binding's codec and encodes
 * responses as JSON. The JSON encoder reads the operation binding held by the endpoint's
 * CompositeContainer at encode time. It therefore depends on the container being a
 * CompositeContainer and on the operation's parent being a RestfulPortBinding. toString gives the
 * binding URI of the REST_JSON style.
 */
package com.telrator.server.ws.json;

import com.telrator.common.ws.binding.WSBindingStyle;
import com.telrator.common.ws.binding.rest.RestfulPortBinding;
import com.telrator.server.ws.WSFactory;
import com.telrator.server.ws.boot.CompositeContainer;
import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.SOAPVersion;
import com.sun.xml.ws.api.WSBinding;
import com.sun.xml.ws.api.message.Message;
import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.pipe.Codec;
import com.sun.xml.ws.api.pipe.ContentType;
import com.sun.xml.ws.encoding.ContentTypeImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.ws.WebServiceException;

import org.codehaus.jettison.mapped.Configuration;
import org.codehaus.jettison.mapped.MappedNamespaceConvention;

/**
 * The binding of RESTful JSON endpoints: requests are read as plain XML over HTTP (the RESTful
 * decoder reads a JSON body itself), and the response payload is written as JSON.
 */
public class JsonBindingID extends BindingID {

    @Override
    public SOAPVersion getSOAPVersion() {
        // Reports SOAP 1.1 as the version for messages of this binding.
        return SOAPVersion.SOAP_11;
    }

    @Override
    public Codec createEncoder(WSBinding binding) {
        // The XML/HTTP encoder is kept inside the JSON codec for decoding and copying; its encode
        // methods are never called.
        return new JsonCodec(BindingID.XML_HTTP.createEncoder(binding));
    }

    @Override
    public String toString() {
        return WSFactory.newBindingURI(WSBindingStyle.REST_JSON);
    }

    /**
     * Decodes as the XML/HTTP binding does. Encodes the payload through JsonXmlStreamWriter, which
     * follows the output bindings of the operation that the RESTful dispatcher left in the
     * endpoint's CompositeContainer; element names are written without their target namespace.
     */
    private static class JsonCodec implements Codec {

        /**
         * Every encode and getStaticContentType return this, so the content type never depends on
         * the packet.
         */
        private static final ContentType JSON = new ContentTypeImpl("application/json");

        private final Codec xmlCodec;

        JsonCodec(Codec xmlCodec) {
            this.xmlCodec = xmlCodec;
        }

        public String getMimeType() {
            return JSON.getContentType();
        }

        public ContentType getStaticContentType(Packet packet) {
            return JSON;
        }

        public ContentType encode(Packet packet, OutputStream out) throws IOException {
            Message message = packet.getMessage();
            // A packet without a message gets an empty body, still typed as JSON.
            if (message == null) {
                return JSON;
            }
            CompositeContainer container = (CompositeContainer) packet.endpoint.getContainer();
            Map<String, String> namespaces = new HashMap<String, String>();
            // Mapping the port's target namespace to the empty string makes Jettison write
            // elements of that namespace under their local name alone, with no prefix.
            namespaces.put(((RestfulPortBinding) container.getOperationBinding().getParent()).getTargetNamespace(), "");
            // UTF-8 is named explicitly instead of using the platform's default charset.
            Writer writer = new OutputStreamWriter(out, "UTF-8");
            try {
                JsonXmlStreamWriter json = new JsonXmlStreamWriter(
                    new MappedNamespaceConvention(new Configuration(namespaces)), writer, container);
                message.writePayloadTo(json);
                // The JSON writer is flushed first so that its pending output reaches the
                // character writer, which is then flushed so that the bytes reach out; out itself
                // stays open for the caller.
                json.flush();
            } catch (XMLStreamException e) {
                // Stream errors are raised as WebServiceException, the unchecked exception type of
                // JAX-WS.
                throw new WebServiceException(e);
            }
            writer.flush();
            return JSON;
        }

        public ContentType encode(Packet packet, WritableByteChannel buffer) {
            // Only stream encoding is supported.
            throw new UnsupportedOperationException();
        }

        public Codec copy() {
            // Each copy gets its own copy of the XML codec, so copies don't share decoder state.
            return new JsonCodec(xmlCodec.copy());
        }

        public void decode(InputStream in, String contentType, Packet packet) throws IOException {
            // A request body is decoded exactly as it would be under the XML/HTTP binding.
            xmlCodec.decode(in, contentType, packet);
        }

        public void decode(ReadableByteChannel in, String contentType, Packet packet) {
            xmlCodec.decode(in, contentType, packet);
        }
    }
}
