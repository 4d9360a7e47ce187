package com.telrator.server.soa.runtime.core;

import com.telrator.common.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXBuilder;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axis2.builder.BuilderUtil;

/**
 * SOAPParserHelper
 * <p/>
 * Used to outsource some parsing logic to this support class.
 *
 */
public class SOAPParserHelper {
    public static final String REQUEST_SOAP_ENVELOPE = "soap-envelope";
    public static final String REQUEST_SOAP_DOCUMENT = "soap-document";

    private static final Logger logger = Logger.getLogger(SOAPParserHelper.class);

    /**
     * Parse the stream as a Soap store and return envelope and headers.
     * Headers are held in a map.
     * If the stream is not XML or can't be parsed as a valid envelope, the envelope
     * will be null and the headers map empty.
     * 
     * @param soapStream
     * @param contentType hint whether the stream is XML or not
     * @return a ParsedSOAPDocument
     */
    public static ParsedSOAPDocument parse(InputStream soapStream, String contentType) {
        ParsedSOAPDocument parsedSOAPDocument = new ParsedSOAPDocument();

        Map<QName, OMElement> headerMap = new HashMap<QName, OMElement>();
        // The map is attached before any check, so every return path yields a non-null, possibly
        // empty header map.
        parsedSOAPDocument.setHeaders(headerMap);

        // Content types without "xml", such as "application/json", are returned unparsed.
        if (contentType == null || contentType.indexOf("xml") < 0) {
            // not really an xml posted
            return parsedSOAPDocument;
        }

        try {
            // One byte is read to look for '<', and then the stream is reset to its mark. If reset
            // fails, the failure is only logged and parsing continues without that byte.
            int firstChar = soapStream.read();

            try {
                soapStream.reset();
            } catch (IOException e) {
                logger.log("SOAP request inputstream reset failed. ", e);
            }

            // Anything not starting with '<' is treated as non-XML, including leading whitespace,
            // a byte order mark or an empty stream (-1).
            if (firstChar != '<') {
                // not really an xml doc
                return parsedSOAPDocument;
            }

            // The charset is taken from the charset parameter of the content type.
            String enc = BuilderUtil.getCharSetEncoding(contentType);
            StAXBuilder builder = BuilderUtil.getSOAPBuilder(soapStream, enc);

            OMElement ele = builder.getDocumentElement();
            if (!(ele instanceof SOAPEnvelope)) {
                return parsedSOAPDocument;
            }

            parsedSOAPDocument.setEnvelope((SOAPEnvelope) ele);

            SOAPHeader header = parsedSOAPDocument.getEnvelope().getHeader();
            if (header != null) {
                // Each header block is stored under its qualified name, so a later block with the
                // same name replaces an earlier one.
                Iterator<OMElement> its = header.getHeadersToProcess(null);
                while (its.hasNext()) {
                    OMElement ome = its.next();
                    headerMap.put(ome.getQName(), ome);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.err.print(e.getMessage());
        }
        return parsedSOAPDocument;
    }
}
