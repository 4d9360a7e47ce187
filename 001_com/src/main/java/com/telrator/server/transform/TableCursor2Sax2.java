/*
 * Streams a TableCursor to a ContentHandler as an XMLReader, differing from TableCursor2Sax only
 * in naming each row element after the cursor's data type instead of result. parse() ignores its
 * InputSource or system id, writes a results root, then one row element per cursor row with a
 * child per column carrying the XSD-encoded text. The content handler must be set first, and
 * runtime errors surface as SAXParseExceptions located at this object, which reports no position.
 * Feature, property, DTD and entity-resolver settings are ignored.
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

public class TableCursor2Sax2
implements XMLReader, Locator
{
    private TableCursor        cursor = null;
    private ContentHandler     contentHandler = null;
    private ErrorHandler       errorHandler = null;

    private static final Attributes EMPTY_ATTRIBUTES = new AttributesImpl();

    public TableCursor2Sax2(
        TableCursor c)
    {
        cursor = c;
        // Starts with a DefaultErrorHandler, so getErrorHandler is non-null before any setter
        // call.
        errorHandler = new DefaultErrorHandler();
    }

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

    public void parse() throws IOException, SAXException
    {
        try {
            // Get the cursor value array and the data type elements.
            Value[] values = cursor.createValueArray();
            RecordElement columns[] = cursor.getDataType().getElements();
            // Column element names pass through convertToXmlNCName once, before any event is sent,
            // so a failing conversion aborts before startDocument.
            String[] columnNames = new String[columns.length];
            for (int i = 0; i < columns.length; i++)
                columnNames[i] = XmlUtil.convertToXmlNCName(columns[i].getName());

            contentHandler.startDocument();
            contentHandler.startElement("", "results", "results", EMPTY_ATTRIBUTES);

            while (cursor.next(values))
            {
                // The row element takes the data type's name unchanged, fetched again for every
                // start and end tag and not converted to an NCName as column names are; a type
                // named Order gives <results><Order>..</Order></results>.
                contentHandler.startElement("", cursor.getDataType().getName(), cursor.getDataType().getName(), EMPTY_ATTRIBUTES);
                for (int i = 0; i < values.length; i++)
                {
                    contentHandler.startElement("", columnNames[i], columnNames[i], EMPTY_ATTRIBUTES);
                    // XsdValueCoder produces the lexical text; a null result leaves the column
                    // element empty rather than omitting it.
                    String value = XsdValueCoder.encode(values[i]);
                    if (value != null)
                    {
                        char[] chars = value.toCharArray();
                        contentHandler.characters(chars, 0, chars.length);
                    }
                    contentHandler.endElement("", columnNames[i], columnNames[i]);
                }
                contentHandler.endElement("", cursor.getDataType().getName(), cursor.getDataType().getName());
            }

            contentHandler.endElement("", "results", "results");
            contentHandler.endDocument();
        }
        catch (RuntimeException re)
        {
            // Wraps every RuntimeException, whether from the cursor, the encoder or a missing
            // handler, as a SAXParseException with this object as locator and the original as
            // cause.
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

    /**
     * No feature is ever reported as enabled, and setFeature silently accepts any name.
     */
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

    /**
     * Properties are neither stored nor reported; getProperty always returns null.
     */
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

    public int getColumnNumber() { return -1; }
    public int getLineNumber() { return -1; }
    public String getPublicId() { return null; }
    public String getSystemId() { return null; }
}
