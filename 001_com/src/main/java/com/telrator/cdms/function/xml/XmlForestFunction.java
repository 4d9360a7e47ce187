/*
 * Builds a set of sibling elements, one for each (value, name) pair whose value is not null. Each
 * element is named after its SQL name and holds the value as text or as copied nodes. The first
 * parameter is an optional list of namespace declarations that is copied onto every element. The
 * elements are made in parameter order by the transaction's node factory and collected into a node
 * set. With no parameters the result is null; when every value is null the result is an empty set.
 */
package com.telrator.cdms.function.xml;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.xml.SqlXmlUtil;
import com.telrator.xml.dom.DomUtils;
import com.telrator.xml.xsd.XsdValueCoder;

import org.apache.xpath.NodeSet;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XmlForestFunction extends AbstractFunction implements FunctionConstants {

    public XmlForestFunction(int identifier) {
        super(identifier);
    }
    
    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException {
        outValue.setNull();
        if (paramCols.length == 0) {
            return;
        }
        // The first parameter holds the namespace declarations
        boolean hasXmlNamespace = !values[paramCols[0]].isNull();
        Document nodeFactory = qec.getTransactionContext().getNodeFactory();
        NodeSet nodeSet = new NodeSet();
        // The rest come in (value, name) pairs
        int i = 1;
        // i steps through pairs: a null value does i++ here and again at the bottom, which skips
        // its name. For paramCols of length 5 with slot 1 null, i goes 1, 3, reads slots 3 and 4,
        // and ends at 5.
        while (i < paramCols.length) {
            if (values[paramCols[i]].isNull()) {
                i++;
            } else {
                Value value = values[paramCols[i++]];
                String name = values[paramCols[i]].toString();
                name = SqlXmlUtil.sqlNameToXmlName(name, new char[0]);
                Element elem = nodeFactory.createElement(name);
                // A value of base type 269 supplies nodes; any other type is encoded as one text
                // node.
                if (value.getBaseType() == 269) {
                    NodeList nodeList = value.getNodeList();
                    for (int j = 0; j < nodeList.getLength(); j++) {
                        Node child = nodeList.item(j);
                        // A Document cannot be a child, so its root element is appended in its
                        // place.
                        if (child.getNodeType() == Node.DOCUMENT_NODE) {
                            child = ((Document) child).getDocumentElement();
                        }
                        // Nodes that are attached or owned by another document are deep-copied and
                        // adopted, so the source tree stays intact.
                        if (child.getParentNode() != null || child.getOwnerDocument() != nodeFactory) {
                            child = nodeFactory.adoptNode(child.cloneNode(true));
                        }
                        elem.appendChild(child);
                    }
                } else {
                    Text text = nodeFactory.createTextNode(XsdValueCoder.encode(value));
                    elem.appendChild(text);
                }
                if (hasXmlNamespace) {
                    // The declarations are read again for each element, so every element in the
                    // forest carries its own copy.
                    NodeList attrList = values[paramCols[0]].getNodeList();
                    for (int j = 0; j < attrList.getLength(); j++) {
                        Attr attr = (Attr) attrList.item(j);
                        String prefix = attr.getName();
                        String uri = attr.getValue();
                        if ("xmlns".equals(prefix)) {
                            DomUtils.declareNamespace(elem, uri);
                        } else {
                            DomUtils.declareNamespace(elem, uri, prefix);
                        }
                    }
                }
                nodeSet.addElement(elem);
            }
            i++;
        }
        outValue.setNodeList(nodeSet);
    }
}
