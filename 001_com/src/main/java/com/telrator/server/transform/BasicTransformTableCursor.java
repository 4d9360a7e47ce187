/*
 * Turns a DOM tree into table rows. It gives one row per element in document order, and each
 * element's row is followed by one row per attribute. Each row fills eight columns by index: id,
 * parent id, depth, name, xpath, path, position and value. Ids come from one counter shared by
 * elements and attributes. Element ids are kept in idMap, so a parent's id matches the id on its
 * own earlier row. next() walks the rows on an open cursor, and close() drops the node iterator.
 */
package com.telrator.server.transform;

import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.xml.dom.DomUtils;

import java.util.HashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * BasicTransformTableCursor is a TransformTableCursor that traverses an
 * XML document in the form of a DOM Node and returns the contents of the
 * tree in a table-like form (i.e. one record per xml element or attribute).
 */
public class BasicTransformTableCursor extends TransformTableCursor {
    
     //~ Static Fields ********************************************************************************************************

    private final static int COL_ID = 0;
    /**
     * Column indexes into the record array passed to next(); that array needs at least eight
     * values.
     */
    private final static int COL_PARENT_ID = 1;
    private final static int COL_DEPTH = 2;
    private final static int COL_NAME = 3;
    private final static int COL_XPATH = 4;
    private final static int COL_PATH = 5;
    private final static int COL_POSITION = 6;
    private final static int COL_VALUE = 7;

    //~ Instance Fields ******************************************************************************************************

    private NodeIterator iterator;
    /**
     * Non-null while attributes of the most recently returned element may still be pending.
     */
    private AttrIterator attrIterator;
    private Node root;
    private HashMap idMap = new HashMap();
    /**
     * Next id to hand out, starting at 1 and shared by elements and attributes.
     */
    private int nextId = 1;

    /**
     * Inner class AttrIterator returns the attributes of each element node
     * in turn.
     *
     */
    class AttrIterator {
        /**
         * The attributes are walked by position, with index starting at 0 and advancing on each
         * next().
         */
        NamedNodeMap map;
        int index;

        public AttrIterator(NamedNodeMap map) {
            this.map = map;
        }

        public boolean hasNext() {
            return (index < map.getLength());
        }

        public Attr next() {
            return (Attr)map.item(index++);
        }
    }

    /**
     * For a Document node the walk starts at its document element; for any other node the walk
     * covers only that node's subtree. The node iterator shows elements only, since attributes are
     * reached through AttrIterator. The cast requires a DOM that supports DOM Level 2 traversal.
     */
    public BasicTransformTableCursor(Node node, RecordDataType dataType) {
    super(dataType);
        
        Document doc = null;
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            doc = (Document)node;
            root = doc.getDocumentElement();
        } else {
            doc = node.getOwnerDocument();
            root = node;
        }
    
        try { // DOM Level 2
            DocumentTraversal dt = (DocumentTraversal)doc;
            iterator = dt.createNodeIterator(root, NodeFilter.SHOW_ELEMENT, null, true);    
        } catch (DOMException e) {
            throw e;
        }
    }
    
    @Override
    public void cancel() {
        return;
    }
    
    @Override
    public void close() {
        super.close();
        iterator = null;
    }
    
    /**
     * @see com.telrator.cdms.datasource.TableCursor#next()
     */
    @Override
    public boolean next(Value[] record) {
        checkClosed();
        
        // if current node has attributes, return one row for each attribute
        Node node = null;
        // Pending attributes are returned before the next element. Once they run out, the iterator
        // is dropped and the same call moves on to the next element. For <a x="1" y="2"><b/></a>
        // the rows are a, @x, @y, b with ids 1, 2, 3 and 4.
        if (attrIterator != null) {
            if (attrIterator.hasNext()) {
                node = attrIterator.next();
            } else {
                attrIterator = null;
            }
        }

        // return one row for each node in the document.
        if (node == null) {
            node = iterator.nextNode();
            if (node == null) {
                return false;
            }

            // An element with no attributes gets an empty map, and the AttrIterator built from it
            // is discarded on the next call.
            NamedNodeMap attrMap = node.getAttributes();
            if (attrMap != null) {
                attrIterator = new AttrIterator(attrMap);
            }
        }

        String id = Integer.toString(getId(node));
        String name = node.getNodeType()==Node.ELEMENT_NODE ? 
                ((Element)node).getTagName() : 
                "@"+((Attr)node).getName();
        
        record[COL_ID].setString(id);
        record[COL_PARENT_ID].setNull();
        // The root row keeps a null parent id. Any other element's parent was returned earlier in
        // document order, so getId finds its stored id. An attribute's parent is its owner
        // element.
        if (node != root) {
            Node parent = null;
            if (node.getNodeType()==Node.ATTRIBUTE_NODE)
                parent = ((Attr)node).getOwnerElement();
            else
                parent = node.getParentNode();
            
            if (parent != null) {
                record[COL_PARENT_ID].setString(Integer.toString(getId(parent)));
            }
        }

        record[COL_NAME].setString(name);
        String path = DomUtils.getPath(node);
        record[COL_PATH].setString(path);
        String xpath = DomUtils.getXPath(node);
        record[COL_XPATH].setString(xpath);       

        // Only elements get a position; attribute rows leave it null.
        if (node.getNodeType()==Node.ATTRIBUTE_NODE) {
            record[COL_POSITION].setNull();
        } else {
            int position = getPosition(node);
            record[COL_POSITION].setString(Integer.toString(position));
        }
        
        int depth = getDepth(node);
        record[COL_DEPTH].setString(Integer.toString(depth));

        String value = getValue(node);
        record[COL_VALUE].setString(value);

        return true;
    }
    
    private String getValue(Node node) {
        String text;
        if (node.getNodeType()==Node.ATTRIBUTE_NODE) {
            text = node.getNodeValue();
        } else {
            text = DomUtils.getChildText(node);
        }

        return text;
    }
    
    /**
     * Counts the earlier siblings with the same node name, so positions start at 0. The third <b>
     * child of a parent gets 2.
     */
    public int getPosition(Node n) {
        int i = 0;

        for (Node c = n.getPreviousSibling(); c != null; c = c.getPreviousSibling()) {
            if (c.getNodeName().equals(n.getNodeName()))
                i++;
        }

        return i;
    }
    
    /**
     * Counts all ancestors, including the Document node. The document element gets 1, its children
     * get 2, and an attribute gets its owner element's depth plus 1.
     */
    public int getDepth(Node n) {
        int i = 0;
 
        
        Node p = (n.getNodeType()==Node.ATTRIBUTE_NODE)?((Attr)n).getOwnerElement():n.getParentNode();

        while (p != null) {
            p = p.getParentNode();
            i++;
        }

        return i;
    }

    private int getId(Node node) {  
        // Attribute ids are not stored, so each call for an attribute uses up a new number.
        if (node.getNodeType()== Node.ATTRIBUTE_NODE) {
            return nextId++;
        }
        
        Integer id = (Integer)idMap.get(node);
        if (id == null) {
            id = new Integer(nextId++);
            idMap.put(node, id);
        }
        return id.intValue();
    }
    
}
