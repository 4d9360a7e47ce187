/*
 * Writes one query plan node tree to XML through the given writer, as a run of sibling elements in
 * one namespace. The caller must already have opened the element that encloses them. For each
 * node, encode writes the display name, the type name from getPlanType, an optional properties
 * block and an optional children block. Each child is wrapped in its own child element and encoded
 * again by the same method. An unknown type code throws a RuntimeException partway through, after
 * the earlier elements of that node and of its ancestors have already been written.
 */
package com.telrator.server.api.core.execute;

import com.telrator.common.graphnode.GraphNode;
import com.telrator.common.graphnode.GraphRelationType;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.xs.XsConstants;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class QueryPlanCoder
    implements XsConstants
{
    /**
     * Element names used in query plan coding.
     */
    private static final String E_QUERY_PLAN_NODE_NAME       = "name";
    private static final String E_QUERY_PLAN_NODE_TYPE       = "type";
    private static final String E_QUERY_PLAN_NODE_PROPERTIES = "properties";
    private static final String E_QUERY_PLAN_NODE_PROPERTY   = "property";
    /**
     * The property name element reuses the same local name as the node name element; the two stay
     * apart only because they sit under different parents.
     */
    private static final String E_PROPERTY_NAME              = "name";
    private static final String E_PROPERTY_VALUE             = "value";
    private static final String E_QUERY_PLAN_NODE_CHILDREN   = "children";
    private static final String E_QUERY_PLAN_NODE_CHILD      = "child";

    /**
     * Recursion depth equals the depth of the child tree. A node with two properties and one leaf
     * child yields name, type, properties holding two property elements, then children holding one
     * child with its own name and type.
     */
    public static void encode(XmlWriter writer, String namespace, GraphNode node)
        throws XmlException
    {
        writer.writeElement(E_QUERY_PLAN_NODE_NAME, namespace, node.getDisplayName());

        writer.writeElement(E_QUERY_PLAN_NODE_TYPE, namespace, getPlanType(node.getType()));

        LinkedHashMap<String, String> properties = node.getProperties();
        // If there are properties then create the element and its parent properties elements.
        if (properties != null && properties.size() > 0)
        {
            writer.writeStartElement(E_QUERY_PLAN_NODE_PROPERTIES, namespace);
            writeProperties(writer, namespace, properties);
            writer.writeEndElement(E_QUERY_PLAN_NODE_PROPERTIES, namespace);
        }

        GraphNode[] children = node.getRelatedNodes(GraphRelationType.RELATION_CHILD);
        // If there are child nodes then encode this recursively
        if (children != null && children.length > 0)
        {
            writer.writeStartElement(E_QUERY_PLAN_NODE_CHILDREN, namespace);
            // for each child write start element and then encode that node
            for (GraphNode child : children)
            {
                // The wrapper keeps each child's name, type and children grouped, so siblings at
                // the same level do not run together.
                writer.writeStartElement(E_QUERY_PLAN_NODE_CHILD, namespace);
                encode(writer, namespace, child);
                writer.writeEndElement(E_QUERY_PLAN_NODE_CHILD, namespace);
            }

            writer.writeEndElement(E_QUERY_PLAN_NODE_CHILDREN, namespace);
        }
    }

    private static void writeProperties(XmlWriter writer, String namespace,
                                        LinkedHashMap<String, String> properties)
        throws XmlException
    {
        // A LinkedHashMap iterates in insertion order, so the property elements come out in the
        // order the node added them.
        Set<Map.Entry<String,String>> entries = properties.entrySet();
        for (Map.Entry<String, String> entry : entries)
        {
            String key = entry.getKey();
            String value = entry.getValue();
            writer.writeStartElement(E_QUERY_PLAN_NODE_PROPERTY, namespace);
            writer.writeElement(E_PROPERTY_NAME, namespace, key);
            writer.writeElement(E_PROPERTY_VALUE, namespace, value);
            writer.writeEndElement(E_QUERY_PLAN_NODE_PROPERTY, namespace);
        }
    }

    /**
     * Maps a plan type code to its name. For example, 41 returns "JOIN_HASH". Codes not listed
     * here, such as 6 to 8 or 21 to 28, fall to the default branch.
     */
    private static String getPlanType(int type)
    {
        switch (type)
        {
            case 1:
                return "ROOT";

            case 2:
                return "SELECT";

            case 3:
                return "UPDATE";

            case 4:
                return "INSERT";

            case 5:
                return "DELETE";

            case 9:
                return "UNION_ALL";

            case 10:
                return "UNION_DISTINCT";

            case 11:
                return "DISTINCT";

            case 12:
                return "ORDER_BY";

            case 13:
                return "GROUP_BY";

            case 14:
                return "SELECTION";

            case 15:
                return "JOIN";

            case 16:
                return "INTERSECT_ALL";

            case 17:
                return "INTERSECT_DISTINCT";

            case 18:
                return "EXCEPT_ALL";

            case 19:
                return "EXCEPT_DISTINCT";

            case 20:
                return "FUNCTION";

            case 29:
                return "PROCEDURE";

            case 30:
                return "SCAN_PHYSICAL";

            case 31:
                return "SCAN_CACHE";

            case 32:
                return "SCAN_WITH";

            case 40:
                return "JOIN_NESTED";

            case 41:
                return "JOIN_HASH";

            case 42:
                return "JOIN_MERGE";

            case 43:
                return "JOIN_CROSS";

            case 44:
                return "JOIN_INNER";

            case 45:
                return "JOIN_FULL_OUTER";

            case 46:
                return "JOIN_RIGHT_OUTER";

            case 47:
                return "JOIN_LEFT_OUTER";

            case 60:
                return "WITH_SUBQUERY";

            case 61:
                return "IN_SUBQUERY";

            case 62:
                return "WITH_PLACEHOLDER";

            case 63:
                return "EXISTS_SUBQUERY";

            case 64:
                return "SCALAR_SUBQUERY";

            case 65:
                return "ALL_SUBQUERY";

            case 66:
                return "ANY_SUBQUERY";

            case 70:
                return "OPEN";

            case 71:
                return "EXECUTE";

            case 72:
                return "CALL";

            case 80:
                return "INCOMPLETE";

            // This is an unchecked exception, not XmlException, so callers that catch only
            // XmlException will not see it.
            default:
                throw new RuntimeException("The type '" + type + "' is unknown.");
        }
    }

}
