package com.telrator.server.ws.json;

import java.io.Writer;

import javax.xml.stream.XMLStreamException;

import org.codehaus.jettison.mapped.MappedNamespaceConvention;
import org.codehaus.jettison.mapped.MappedXMLStreamWriter;

/**
 * Extends {@link org.codehaus.jettison.mapped.MappedXMLStreamWriter} to convert
 * character data through the namespace convention before it is written.
 */
public class ExtendedMappedXMLStreamWriter extends MappedXMLStreamWriter {

    /**
     * Kept because each text run is converted through the convention before it is written.
     */
    private MappedNamespaceConvention convention;

    public ExtendedMappedXMLStreamWriter(MappedNamespaceConvention convention, Writer writer) {
        super(convention, writer);
        this.convention = convention;
    }

    /**
     * Text must be non-null. Whitespace-only runs, such as indentation between elements, produce
     * no output.
     */
    @Override
    public void writeCharacters(String text) throws XMLStreamException {
        // keep all non-whitespace characters, ignore all others
        if (text.trim().length() != 0) {
            // let the convention convert the text to a JSON primitive
            Object value = convention.convertToJSONPrimitive(text);
            // Only the string form of the converted value reaches the base writer.
            super.writeCharacters(value.toString());
        }
    }
}
