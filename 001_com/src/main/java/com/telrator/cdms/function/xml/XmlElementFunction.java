/*
 * Builds one DOM element from a name, a list of namespace declarations, a list of attributes and
 * any number of content arguments. compute first turns the SQL name into an XML name. It then
 * picks the element's namespace from the declarations in paramCols[1]: the 'xmlns' entry for an
 * unprefixed name, or the entry matching the prefix otherwise. Next it writes every declaration
 * onto the element, then adds the attributes from paramCols[2], resolved against those
 * declarations, and finally appends the content. Declarations must come before attributes, because
 * prefixed attributes look up their URI on the element. All nodes come from the transaction's node
 * factory.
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

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XmlElementFunction extends AbstractFunction implements FunctionConstants {

    public XmlElementFunction(int identifier) {
        super(identifier);
    }

    /**
     * Expects at least three parameters: the name, then declarations as attribute nodes named by
     * prefix (or 'xmlns') whose value is the URI, then attributes.
     */
    @Override
    public void compute(Value[] values, int[] paramCols, Value outValue, QueryExecutionContext qec) throws FunctionException {
        outValue.setNull();
        String name = values[paramCols[0]].toString();
        name = SqlXmlUtil.sqlNameToXmlName(name, new char[0]);
        Document nodeFactory = qec.getTransactionContext().getNodeFactory();
        // colon selects the namespace rule below; for example 'x:item' gives colon 1 and prefix
        // 'x'.
        int colon = name.indexOf(":");

        Element elem = null;
        if (colon == -1) {
            // Unprefixed name: use the default namespace declaration, if any
            if (values[paramCols[1]].isNull()) {
                elem = nodeFactory.createElementNS(null, name);
            } else {
                NodeList attrList = values[paramCols[1]].getNodeList();
                boolean found = false;

                for (int i = 0; i < attrList.getLength(); i++) {
                    Attr attr = (Attr) attrList.item(i);
                    String attrPrefix = attr.getName();
                    String attrUri = attr.getValue();
                    // Only the first 'xmlns' entry counts; for example the entry ('xmlns', 'U')
                    // gives the element 'item' the namespace 'U'.
                    if ("xmlns".equals(attrPrefix)) {
                        found = true;
                        elem = nodeFactory.createElementNS(attrUri, name);
                        break;
                    }
                }
                if (!found) {
                    // Without a default declaration, a plain element with no namespace is made.
                    elem = nodeFactory.createElement(name);
                }
            }
        } else {
            // Prefixed name: look up the namespace declared for the prefix
            String prefix = name.substring(0, colon);

            if (values[paramCols[1]].isNull()) {
                // Without declarations, a prefixed name is created with no namespace and keeps the
                // colon in its name.
                elem = nodeFactory.createElement(name);
            } else {
                NodeList attrList = values[paramCols[1]].getNodeList();
                boolean found = false;

                for (int i = 0; i < attrList.getLength(); i++) {
                    Attr attr = (Attr) attrList.item(i);
                    String attrPrefix = attr.getName();
                    String attrUri = attr.getValue();
                    // Entries are matched by name against the prefix; for example the entry ('x',
                    // 'U') gives 'x:item' the namespace 'U'.
                    if (prefix.equals(attrPrefix)) {
                        found = true;
                        elem = nodeFactory.createElementNS(attrUri, name);
                        break;
                    }
                }
                if (!found) {
                    elem = nodeFactory.createElement(name);
                }
            }
        }
        // Every declaration, including the one used above, is also written onto the element:
        // 'xmlns' as the default namespace, the others with their prefix.
        if (!values[paramCols[1]].isNull()) {
            NodeList attrList = values[paramCols[1]].getNodeList();
            for (int i = 0; i < attrList.getLength(); i++) {
                Attr attr = (Attr) attrList.item(i);
                String prefix = attr.getName();
                String uri = attr.getValue();
                if ("xmlns".equals(prefix)) {
                    DomUtils.declareNamespace(elem, uri);
                } else {
                    DomUtils.declareNamespace(elem, uri, prefix);
                }
            }
        }
        // Attributes come after the declarations so that getNamespaceUriFromPrefix can find
        // prefixes declared on this element.
        if (!values[paramCols[2]].isNull()) {
            NodeList attrList = values[paramCols[2]].getNodeList();
            for (int i = 0; i < attrList.getLength(); i++) {
                Attr attr = (Attr) attrList.item(i);
                String prefix = attr.getPrefix();
                // An attribute made by createAttribute has no prefix even when its name has a
                // colon, so the prefix is taken from the name text instead; for example 'x:id'
                // gives 'x'.
                if (prefix == null || prefix.equals("")) {
                    String attrName = attr.getName();
                    int colonPos = attrName.indexOf(":");

                    if (colonPos == -1) {
                        elem.setAttribute(attr.getName(), attr.getValue());
                    } else {
                        prefix = attrName.substring(0, colonPos);
                        String namespace = DomUtils.getNamespaceUriFromPrefix(elem, prefix);
                        // If the prefix is not declared, the attribute is set by its plain name,
                        // colon included.
                        if (namespace == null) {
                            elem.setAttribute(attr.getName(), attr.getValue());
                        } else {
                            elem.setAttributeNS(namespace, attr.getName(), attr.getValue());
                        }
                    }
                } else {
                    // An attribute that already has a prefix is looked up by that prefix directly
                    // on the element.
                    String namespace = DomUtils.getNamespaceUriFromPrefix(elem, prefix);
                    elem.setAttributeNS(namespace, attr.getName(), attr.getValue());
                }
            }
        }
        // Remaining parameters are the element content
        for (int i = 3; i < paramCols.length; i++) {
            if (!values[paramCols[i]].isNull()) {
                // Content of any base type other than 269 becomes a single text node holding its
                // XSD-encoded string.
                if (values[paramCols[i]].getBaseType() != 269) {
                    String stringValue = XsdValueCoder.encode(values[paramCols[i]]);
                    Text text = nodeFactory.createTextNode(stringValue);
                    elem.appendChild(text);
                } else {
                    NodeList nodeList = values[paramCols[i]].getNodeList();
                    for (int j = 0; j < nodeList.getLength(); j++) {
                        Node child = nodeList.item(j);
                        // A Document node cannot be appended as a child, so its root element is
                        // used in its place.
                        if (child.getNodeType() == Node.DOCUMENT_NODE) {
                            child = ((Document) child).getDocumentElement();
                        }
                        // Nodes that are already in a tree or owned by another document are
                        // deep-copied and adopted, which leaves the source unchanged; free nodes
                        // from this factory are moved in as they are.
                        if ((child.getParentNode() != null) || (child.getOwnerDocument() != nodeFactory)) {
                            child = nodeFactory.adoptNode(child.cloneNode(true));
                        }
                        elem.appendChild(child);
                    }
                }
            }
        }
        outValue.setNode(elem);
    }
}
