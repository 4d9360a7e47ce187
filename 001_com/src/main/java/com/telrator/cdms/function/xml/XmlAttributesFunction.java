/*
 * Builds a set of standalone attribute nodes, one for each (value, name) parameter pair whose
 * value is not null. Each name is turned into an XML name and each value is encoded as XSD text,
 * with the nodes made by the transaction's node factory.
 */
package com.telrator.cdms.function.xml;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.xml.SqlXmlUtil;
import com.telrator.xml.xsd.XsdValueCoder;

import org.apache.xpath.NodeSet;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;

/**
 * Creates a XML collection of attributes.
 */
public class XmlAttributesFunction extends AbstractFunction implements FunctionConstants {
    
    public XmlAttributesFunction(int identifier) {
        super(identifier);
    }

    /**
     * Pairs with a null value are skipped, so a call where every value is null returns an empty
     * node set, not null.
     */
    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException {
        outValue.setNull();
        Document nodeFactory=qec.getTransactionContext().getNodeFactory();
        NodeSet nodeSet=new NodeSet();
        // Parameters come in (value, name) pairs
        for (int i = 0; i < paramCols.length; i += 2) {
            if (!values[paramCols[i]].isNull()) {
                Value value=values[paramCols[i]];
                // The name is read from the slot after its value, so paramCols is expected to have
                // an even length.
                String name=values[paramCols[i+1]].toString();
                name=SqlXmlUtil.sqlNameToXmlName(name, new char[0]);
                Attr attr=nodeFactory.createAttribute(name);
                attr.setValue(XsdValueCoder.encode(value));
                nodeSet.addNode(attr);
            }
        }
        outValue.setNodeList(nodeSet);
    }
}
