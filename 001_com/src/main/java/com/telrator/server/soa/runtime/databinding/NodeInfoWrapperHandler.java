package com.telrator.server.soa.runtime.databinding;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.DocumentWrapper;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.wrapper.VirtualNode;

import org.apache.tuscany.sca.databinding.TransformationException;
import org.apache.tuscany.sca.databinding.WrapperHandler;
import org.apache.tuscany.sca.databinding.impl.DOMHelper;
import org.apache.tuscany.sca.databinding.saxon.NodeInfo2NodeTransformer;
import org.apache.tuscany.sca.interfacedef.DataType;
import org.apache.tuscany.sca.interfacedef.Operation;
import org.apache.tuscany.sca.interfacedef.impl.DataTypeImpl;
import org.apache.tuscany.sca.interfacedef.util.ElementInfo;
import org.apache.tuscany.sca.interfacedef.util.XMLType;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each operation works on a DOM copy of the Saxon node and builds a new NodeInfo where one is
 * needed again; the wrapper that create makes is a view of its own DOM document, which setChild
 * fills.
 */
public class NodeInfoWrapperHandler implements WrapperHandler<NodeInfo> {
    private NodeInfo2NodeTransformer ni2nTransformer = new NodeInfo2NodeTransformer();

    public void setChild(NodeInfo wrapper, int index, ElementInfo childElement, Object value) {
        //TODO: any issues regarding if the child position is equivalent to the value index ?

        NodeInfo nodeInfo = (NodeInfo) value;
        // A child that converts to a document node is replaced by its root element, so an element,
        // not a document, is appended.
        Node node = ni2nTransformer.transform(nodeInfo, null);

        if (node.getNodeType() == Node.DOCUMENT_NODE)
            node = ((Document) node).getDocumentElement();

        Node wrapperNode = ((Document) ((VirtualNode) wrapper).getUnderlyingNode()).getDocumentElement();
        // importNode with deep=true copies the child's subtree into the wrapper's document, since
        // a node from another document cannot be appended directly.
        wrapperNode.appendChild(wrapperNode.getOwnerDocument().importNode(node, true));
    }

    /**
     * Creates an empty wrapper element, named by the operation's input or output wrapper element,
     * in a fresh DOM document, and returns a view of that document, so that setChild fills it.
     */
    public NodeInfo create(Operation operation, boolean input) {
        ElementInfo element;
        if (input) {
            element = operation.getInputWrapper().getWrapperElement();
        } else {
            element = operation.getOutputWrapper().getWrapperElement();
        }
        try {
            Document document = DOMHelper.newDocument();
            QName name = element.getQName();
            Node node = DOMHelper.createElement(document, name);
            document.appendChild(node);
            // A view writes only the namespaces that its DOM declares, so the wrapper's own is
            // declared.
            document.normalizeDocument();
            Configuration config = ThreadLocalSaxonConfiguration.get();
            return new DocumentWrapper(document, null, config != null ? config : new Configuration());
        } catch (ParserConfigurationException e) {
            throw new TransformationException(e);
        }
    }

    public DataType getWrapperType(Operation operation, boolean input) {
        ElementInfo element;
        if (input) {
            element = operation.getInputWrapper().getWrapperElement();
        } else {
            element = operation.getOutputWrapper().getWrapperElement();
        }
        // Pairs the Saxon binding name with NodeInfo and the wrapper element's XML type.
        DataType<XMLType> wrapperType =
            new DataTypeImpl<XMLType>(CisSaxonNodeDataBinding.NAME, NodeInfo.class, new XMLType(element));
        return wrapperType;
    }

    /**
     * this is not perfect given its possible for the wrapper to have no children only verifies
     * every childnode is an allowable child
     */
    public boolean isInstance(Object wrapperObj, Operation operation, boolean input) {
        ElementInfo element = null;
        List<ElementInfo> childElements = null;
        if (input) {
            element = operation.getInputWrapper().getWrapperElement();
            childElements = operation.getInputWrapper().getChildElements();
        } else {
            element = operation.getOutputWrapper().getWrapperElement();
            childElements = operation.getOutputWrapper().getChildElements();
        }
        NodeInfo wrapperInfo = (NodeInfo) wrapperObj;
        Node wrapper = ni2nTransformer.transform(wrapperInfo, null);
        // A document node is unwrapped to its root element before names are compared.
        if (wrapper.getNodeType() == Node.DOCUMENT_NODE)
            wrapper = ((Document) wrapper).getDocumentElement();

        // Names are compared as namespace URI plus local name; prefixes play no part.
        QName elementName = new QName(wrapper.getNamespaceURI(), wrapper.getLocalName());
        if (!(element.getQName().equals(elementName)))
            return false;

        Set<QName> names = new HashSet<QName>();
        for (ElementInfo e : childElements) {
            names.add(e.getQName());
        }
        NodeList nodes = wrapper.getChildNodes();
        for (int j = 0; j < nodes.getLength(); j++) {
            Node node = nodes.item(j);
            // Only element children are checked; text and comments are ignored, and child order
            // and repeat counts are not checked.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                elementName = new QName(node.getNamespaceURI(), node.getLocalName());
                if (!(names.contains(elementName)))
                    return false;
            }
        }
        return true;
    }

    public void setChildren(NodeInfo wrapper, Object[] childObjects, Operation operation, boolean input) {
        List<ElementInfo> childElements = null;
        if (input) {
            childElements = operation.getInputWrapper().getChildElements();
        } else {
            childElements = operation.getOutputWrapper().getChildElements();
        }

        // Children are matched to child elements by position, so childObjects must not be longer
        // than the child element list.
        for (int i = 0; i < childObjects.length; i++) {
            setChild(wrapper, i, childElements.get(i), childObjects[i]);
        }
    }

    public List getChildren(NodeInfo wrapper, Operation operation, boolean input) {
        assert wrapper != null;
        Node wrapperNode = ni2nTransformer.transform(wrapper, null);
        if (wrapperNode.getNodeType() == Node.DOCUMENT_NODE)
            wrapperNode = ((Document) wrapperNode).getDocumentElement();
        List<NodeInfo> elements = new ArrayList<NodeInfo>();
        NodeList nodes = wrapperNode.getChildNodes();
        for (int j = 0; j < nodes.getLength(); j++) {
            Node node = nodes.item(j);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                // Each element child becomes its own NodeInfo, in document order.
                elements.add(new DocumentWrapper(DOMHelper.promote(node), null, wrapper.getConfiguration()));
            }
        }
        return elements;
    }

}
