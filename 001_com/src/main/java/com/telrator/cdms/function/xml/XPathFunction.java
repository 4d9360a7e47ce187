/*
 * Evaluates an XPath expression against an XML source and returns the matching nodes as a node
 * list. compute leaves the result null if any argument is null or of an unexpected type. Otherwise
 * it turns the source into a value it can read as a node, reparsing DTM-backed content into a
 * fresh value. It then starts the search at the document element and passes the expression's
 * string form to Xalan's XPathAPI.
 */
package com.telrator.cdms.function.xml;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.xml.stream.StreamReader;

import java.io.StringReader;

import org.apache.xml.dtm.ref.DTMNodeList;
import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XPathFunction extends AbstractFunction implements FunctionConstants {

    public XPathFunction(int identifier) {
        super(identifier);
    }

    /**
     * Reads the source from paramCols[0] and the expression from paramCols[1], but checks every
     * listed parameter: each must be non-null and of base type 269 or 267.
     */
    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException {
        outValue.setNull();
        // Give up on null inputs and on inputs of any type other than 269 or 267
        for (int i = 0; i < paramCols.length; i++) {
            if (values[paramCols[i]].isNull()
                    || ((values[paramCols[i]].getBaseType() != 269)
                    && (values[paramCols[i]].getBaseType() != 267))) {
                return;
            }
        }
        Value sourceXml = null;
        Value xml = DataTypeFactory.DATA_TYPE_XML.createValue();

        // A base type 269 source is used as is; any other is copied through its string form into a
        // new value from DATA_TYPE_XML.
        if (values[paramCols[0]].getBaseType() == 269) {
            sourceXml = values[paramCols[0]];
        } else {
            sourceXml = DataTypeFactory.DATA_TYPE_XML.createValue();
            sourceXml.setString(values[paramCols[0]].toString());
        }

        Value xpath = null;
        // Only the expression's toString is read later, so either branch gives the same string.
        if (values[paramCols[1]].getBaseType() == 267) {
            xpath = values[paramCols[1]];
        } else {
            xpath = DataTypeFactory.DATA_TYPE_XML.createValue();
            xpath.setString(values[paramCols[1]].toString());
        }
        try {
            Node n = null;
            // xml is filled only on this branch; the other branch reads the node straight from the
            // source.
            if ((sourceXml.getNodeList() != null) && (sourceXml.getNodeList() instanceof DTMNodeList)) {
                // Re-parse DTM-backed content into a fresh XML value
                StreamReader streamReader=new StreamReader(null, null, new StringReader(sourceXml.toString()));
                xml.setXmlReader(streamReader);
                n=xml.getNode();
            } else {
                n = sourceXml.getNode();
            }
            if (n == null) {
                return;
            }
            // The search starts at the root element, not at the Document node, so for <r><a/></r>
            // the expression 'a' selects the a element; from the Document node it would select
            // nothing.
            if (n instanceof Document) {
                n = ((Document) n).getDocumentElement();
            }
            // getDocumentElement gives null for a document with no root element.
            if (n == null) {
                return;
            }
            // A malformed expression makes eval throw, and the catch below wraps that in a
            // FunctionException.
            XObject o = XPathAPI.eval(n, xpath.toString());
            if (o == null) {
                return;
            }
            // nodelist() throws when the result is not a node set, for example for 'count(a)',
            // which also ends in a FunctionException.
            outValue.setNodeList(o.nodelist());
        } catch (Exception e) {
            throw new FunctionException(e);
        }
    }
}
