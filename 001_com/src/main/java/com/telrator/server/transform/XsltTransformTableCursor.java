/*
 * Reads cursor rows out of a DOM tree: the constructor finds the document element's child matching
 * Q_E_RESULTS and its first Q_E_RESULT child. Each next() copies that row's child elements into
 * the record by column name, then moves to the next matching sibling. XML columns receive the
 * element node itself, string columns with element content receive its serialized markup, and all
 * other columns are decoded from the element text. getDataType reports SQL-style column names,
 * while lookups keep the original XML names.
 */
package com.telrator.server.transform;

import com.telrator.data.DataRuntimeException;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.Value;
import com.telrator.data.coder.XmlValueCoder;
import com.telrator.xml.SqlXmlUtil;
import com.telrator.xml.dom.DomUtils;
import com.telrator.xml.xsd.XsdValueCoder;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class XsltTransformTableCursor extends TransformTableCursor
{
    /**
     * Result element for the next call to next(); null once rows run out or if none were found.
     */
    private Element next;
    /**
     * Maps each column name and its upper-cased form to the column index, so column orderId
     * matches <orderId>, <ORDERID> and <orderid>; two names that are equal once upper-cased share
     * a key, and the later one wins.
     */
    private Map     columnMap = new HashMap();

    public XsltTransformTableCursor(Element documentElement, RecordDataType dataType)
    {
        super(dataType);

        for (int i=0; i<dataType.getNumElements(); i++) {
            // Create the column map.
            String name = dataType.getElementName(i);
            Integer index = new Integer(dataType.getElementIndex(name));
            columnMap.put(name, index);
            columnMap.put(name.toUpperCase(), index);
        }

        // Find the first row
        Element results = DomUtils.getFirstMatchingChildElement(documentElement, Q_E_RESULTS);
        if (results != null)
            next = DomUtils.getFirstMatchingChildElement(results, Q_E_RESULT);
    }

    public boolean next(Value[] record)
    {
        checkClosed();
        if (next == null) return false;

        // Every column is reset to null first, so a column with no matching child element comes
        // back null.
        for (int i = 0; i < record.length; i++)
            record[i].setNull();

        for (Iterator it = DomUtils.getChildElements(next); it.hasNext(); ) {
            Element el = (Element) it.next();
            Integer i = (Integer) columnMap.get(el.getLocalName());
            if (i == null) i = (Integer) columnMap.get(el.getLocalName().toUpperCase());
            if (i == null) continue;
            Value v = record[i.intValue()];
            v.setNull();

            // 269: XML, 267: string
            if (v.getBaseType() == 269)
            {
                stripSoapEncodingAttributes(el);
                v.setNode(el);
            }
        	else if (v.getBaseType() == 267
            	&& DomUtils.getFirstChildElement(el) != null)
            {
            	// Element content is serialized into the string value
            	stripSoapEncodingAttributes(el);
        		StringWriter sw = new StringWriter();
                OutputFormat of = new OutputFormat();
                of.setEncoding("utf-8");
                of.setIndent(2);
                of.setOmitXMLDeclaration(true);
                of.setIndenting(true);
                of.setStandalone(true);
                // Serialized with two-space indentation and no XML declaration; an IOException is
                // rethrown as DataRuntimeException.
                XMLSerializer ser = new XMLSerializer(sw, of);
                try
                {
                    ser.serialize(el);
                }
                catch (IOException e)
                {
                    throw new DataRuntimeException(e);
                }
                v.setString(sw.toString());
            }
            else
            {
	            String data = DomUtils.getChildText(el);
	            // An element with no text leaves the value null.
	            if (data != null)
	            {
	                // 261: date, 262: datetime, 268: time
	                switch (v.getBaseType())
	                {
	                case 261:
	                    XmlValueCoder.decodeDate(data, v);
	                    break;
	                case 262:
	                    XmlValueCoder.decodeDateTime(data, v);
	                    break;
	                case 268:
	                    XmlValueCoder.decodeTime(data, v);
	                    break;
	                default:
	                    XsdValueCoder.decode(data, v);
	                }
	            }
            }
        }

        // Find next row
        next = DomUtils.getNextMatchingSiblingElement(next, Q_E_RESULT);
        // Returns true for the row just filled even when no further result follows; the next call
        // then returns false.
        return true;
    }
    
    /**
     * Removes the SOAP-encoding arrayType and xsi:type attributes from the element in place,
     * before it is stored as a node or serialized.
     */
    private void stripSoapEncodingAttributes(Element el) {
    	Attr attr = el.getAttributeNodeNS("http://schemas.xmlsoap.org/soap/encoding/", "arrayType");
    	if (attr != null)
    		el.removeAttributeNode(attr);
    	attr = el.getAttributeNodeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
    	if (attr != null)
    		el.removeAttributeNode(attr);
    }

    public void cancel()
    {
    }
    public void close()
    {
        super.close();
    }


    /**
     * Builds a fresh clone on every call, with names passed through xmlNameToSqlName; the stored
     * dataType, and so columnMap, keep the XML names.
     */
    public RecordDataType getDataType()
    {
        RecordDataType cloneDataType = DataTypeFactory.cloneDataType(dataType);
        for (int k=0; k < cloneDataType.getNumElements(); k++)
        {
            RecordElement elem = cloneDataType.getElement(k);
            elem.setName(SqlXmlUtil.xmlNameToSqlName(elem.getName()));
        }

        return cloneDataType;
    }

}
