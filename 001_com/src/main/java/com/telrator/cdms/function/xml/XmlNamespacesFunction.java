/*
 * Builds a node set of namespace declarations, one attribute node for each (uri, prefix) pair.
 * Each attribute is named by its prefix, or 'xmlns' for a default declaration, and holds the
 * encoded URI as its value. XmlElementFunction and XmlForestFunction read the declarations back in
 * this form.
 */
package com.telrator.cdms.function.xml;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.xml.xsd.XsdValueCoder;

import org.apache.xpath.NodeSet;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;

public class XmlNamespacesFunction extends AbstractFunction implements FunctionConstants {

    public XmlNamespacesFunction(int identifier) {
        super(identifier);
    }
    
    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException {
        outValue.setNull();
        Document nodeFactory=qec.getTransactionContext().getNodeFactory();
        NodeSet nodeSet=new NodeSet();
        // Parameters come in (uri, prefix) pairs
        for (int i=0; i < paramCols.length; i+=2) {
            Value uri=values[paramCols[i]];
            Value prefix=values[paramCols[i+1]];
            Attr attr=null;
            // A null prefix gives an 'xmlns' attribute; if the URI is also null, the attribute's
            // value is left unset.
            if (prefix.isNull()) {
                // No prefix means a default namespace declaration
                attr=nodeFactory.createAttribute("xmlns");
                if (!uri.isNull()) {
                    attr.setValue(XsdValueCoder.encode(uri));
                }
            } else {
                // A prefixed pair stores the prefix itself as the attribute name, so ('U', 'x')
                // becomes the attribute x="U", not xmlns:x.
                attr=nodeFactory.createAttribute(prefix.toString());
                uri.toString();
                attr.setValue(XsdValueCoder.encode(uri));
            }
            nodeSet.addNode(attr);
        }
        outValue.setNodeList(nodeSet);
    }
}
