/*
 * Turns a TableCursor into SAX events by acting as an XMLReader: parse() drains the cursor and
 * reports a results element holding one result element per row, each with one child element per
 * column whose text is the XSD encoding of that value. A content handler must be set before
 * parsing, and the InputSource or system id is ignored. The object is its own Locator, so runtime
 * failures during the walk come back as SAXParseExceptions with no position. Features, properties,
 * the DTD handler and the entity resolver are accepted but not acted on.
 */
package com.telrator.server.transform;

import com.telrator.data.RecordElement;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.xml.DefaultErrorHandler;
import com.telrator.xml.util.XmlUtil;
import com.telrator.xml.xsd.XsdValueCoder;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class TableCursor2Sax
implements XMLReader, Locator
{
    private TableCursor        cursor = null;
    private ContentHandler     contentHandler = null;
    private ErrorHandler       errorHandler = null;

    /**
     * One empty attribute list is shared by every element, since no attributes are ever emitted.
     */
    private static final Attributes EMPTY_ATTRIBUTES = new AttributesImpl();

    public TableCursor2Sax(
        TableCursor c)
    {
        cursor = c;
        errorHandler = new DefaultErrorHandler();
    }

    /**
     * The input is never read; both SAX entry points run parse() over the cursor given to the
     * constructor.
     */
    public void parse(InputSource input)
        throws IOException, SAXException
    {
        parse();
    }

    public void parse(String systemId)
        throws IOException, SAXException
    {
        parse();
    }

    /**
     * With zero rows the output is just an empty results element; columns A and B with one row
     * give <results><result><A>..</A><B>..</B></result></results>.
     */
    public void parse() throws IOException, SAXException
    {
        try {
            // Get the cursor value array and the data type elements.
            Value[] values = cursor.createValueArray();
            RecordElement columns[] = cursor.getDataType().getElements();
            String[] columnNames = new String[columns.length];
            for (int i = 0; i < columns.length; i++)
                columnNames[i] = XmlUtil.convertToXmlNCName(columns[i].getName());

            contentHandler.startDocument();
            contentHandler.startElement("", "results", "results", EMPTY_ATTRIBUTES);

            // The one Value array is refilled by each next() call and read before the following
            // call.
            while (cursor.next(values))
            {
                contentHandler.startElement("", "result", "result", EMPTY_ATTRIBUTES);
                // Loops over values but indexes columnNames, so the value array must have one
                // entry per data type element; otherwise the index exception is wrapped by the
                // catch below.
                for (int i = 0; i < values.length; i++)
                {
                    contentHandler.startElement("", columnNames[i], columnNames[i], EMPTY_ATTRIBUTES);
                    String value = XsdValueCoder.encode(values[i]);
                    // A null encoding still yields the column element, only empty, which is the
                    // same output as an empty string.
                    if (value != null)
                    {
                        char[] chars = value.toCharArray();
                        contentHandler.characters(chars, 0, chars.length);
                    }
                    contentHandler.endElement("", columnNames[i], columnNames[i]);
                }
                contentHandler.endElement("", "result", "result");
            }

            contentHandler.endElement("", "results", "results");
            contentHandler.endDocument();
        }
        catch (RuntimeException re)
        {
            // Any RuntimeException, including a NullPointerException when no content handler was
            // set, becomes a SAXParseException located at this object, with the original exception
            // as its cause.
            SAXParseException se = new SAXParseException(re.getMessage(), this, re);
            se.initCause(re);
            throw se;
        }
    }

    public ContentHandler getContentHandler()
    {
        return contentHandler;
    }
    public void setContentHandler(ContentHandler handler)
        throws NullPointerException
    {
        contentHandler = handler;
    }

    public boolean getFeature(String name)
        throws SAXNotRecognizedException, SAXNotSupportedException
    {
        return false;
    }
    public void setFeature(String name, boolean value)
        throws SAXNotRecognizedException, SAXNotSupportedException
    {
        // no-op
    }

    public DTDHandler getDTDHandler()
    {
        return null;
    }
    public void setDTDHandler(DTDHandler handler)
    {
        // no-op
    }

    public EntityResolver getEntityResolver()
    {
        return null;
    }

    public void setEntityResolver(EntityResolver resolver)
    {
        // no-op
    }

    public ErrorHandler getErrorHandler()
    {
        return errorHandler;
    }
    public void setErrorHandler(ErrorHandler handler)
    {
        errorHandler = handler;
    }

    public Object getProperty(String name)
        throws SAXNotRecognizedException, SAXNotSupportedException
    {
        return null;
    }
    public void setProperty(String name, Object value)
        throws SAXNotRecognizedException, SAXNotSupportedException
    {
        // no-op
    }

    /**
     * There is no source text, so line and column report -1 and both ids are null.
     */
    public int getColumnNumber() { return -1; }
    public int getLineNumber() { return -1; }
    public String getPublicId() { return null; }
    public String getSystemId() { return null; }
}
