/*
 * Wraps a message so that, while it is written, each character text that starts with
 * "composite-cid:" is replaced by an xop:Include element whose href carries the same id under the
 * "cid:" scheme. Other text and all other writer calls pass through the filter unchanged, and copy
 * keeps the wrapping.
 */
package com.telrator.server.ws.mtom;

import com.sun.xml.ws.api.message.FilterMessageImpl;
import com.sun.xml.ws.api.message.Message;
import com.sun.xml.ws.util.xml.XMLStreamWriterFilter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A response message whose attachment references, the "composite-cid:ID" texts that MTOMCoder
 * writes, are written as XOP includes of the attachment ("cid:ID"), as MTOM sends them.
 */
public class MTOMMessage extends FilterMessageImpl
{
    private static final String COMPOSITE_CID = "composite-cid:";
    private static final String XOP_NAMESPACEURI = "http://www.w3.org/2004/08/xop/include";

    public MTOMMessage(Message message)
    {
        super(message);
    }

    @Override
    public void writeTo(final XMLStreamWriter writer) throws XMLStreamException
    {
        super.writeTo(new XMLStreamWriterFilter(writer) {
            @Override
            public void writeCharacters(String text) throws XMLStreamException
            {
                // E.g. the text "composite-cid:part1" is written as an xop:Include element with
                // href "cid:part1" instead of as characters.
                if (text != null && text.startsWith(COMPOSITE_CID)) {
                    // Written on the unfiltered writer, so the include itself is not filtered
                    // again.
                    writer.writeStartElement("xop", "Include", XOP_NAMESPACEURI);
                    writer.writeNamespace("xop", XOP_NAMESPACEURI);
                    writer.writeAttribute("href", "cid:" + text.substring(COMPOSITE_CID.length()));
                    writer.writeEndElement();
                } else {
                    super.writeCharacters(text);
                }
            }

            @Override
            public void writeCharacters(char[] text, int start, int len) throws XMLStreamException
            {
                // The char-array form is turned into a String so that both forms are checked for
                // the reference.
                writeCharacters(new String(text, start, len));
            }
        });
    }

    @Override
    public Message copy()
    {
        // The copy is wrapped again; without that it would write the references as plain text.
        return new MTOMMessage(super.copy());
    }
}
