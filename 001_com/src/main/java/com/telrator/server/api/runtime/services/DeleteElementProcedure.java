/*
 * Registers a built-in that removes every node matched by an XPath from a root document or
 * element, and returns the root through the in-out parameter. Validation mirrors the create
 * procedure: root, XPath, then a resolver from the prefix and URI arrays with the root as default
 * node. All matches are collected first, then each one is removed in the way its node type needs.
 * Attributes are removed from their owner element, and other nodes are detached from their parent.
 */
package com.telrator.server.api.runtime.services;

import com.telrator.common.api.ApiException;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.data.types.XsdDataTypes;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class DeleteElementProcedure extends AbstractServicesProcedure {

    @Override
    public String getPath() {
        return "/lib/services/DeleteElement";
    }

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        BuiltInProcedureInfo bpInfo = createInfo("DeleteElement", 3);

        bpInfo.addParameter("root",              (byte) DatabaseMetaData.procedureColumnInOut,  JdbcDataTypes.XML);
        bpInfo.addParameter("xpath",             (byte) DatabaseMetaData.procedureColumnIn,     XsdDataTypes.STRING_2001);
        bpInfo.addParameter("namespacePrefixes", (byte) DatabaseMetaData.procedureColumnIn,     NAMESPACE_ARRAY);
        bpInfo.addParameter("namespaceURIs",     (byte) DatabaseMetaData.procedureColumnIn,     PREFIX_ARRAY);

        return bpInfo;
    }

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] inValues, Value[] outValues) {

        // validate inValues
        if(inValues.length != 4 ||
           inValues[0].getBaseType() != 269 ||
           inValues[1].getBaseType() != 267 ||
           inValues[2].getBaseType() != 4100  ||
           inValues[3].getBaseType() != 4100 ) {
            // Rejects the call when the argument count is not four or any argument's base type
            // does not match the expected code for its position.
            throwBadArgumentTypeException();
        }

        Element root         = validateDocOrElementArg(inValues[0], "root");
        String xpath         = validateXPathArg(inValues[1], "xpath");
        PrefixResolver prefixResolver =
                                validateXPathPrefixResolverArgs(root, inValues[2], inValues[3]);
        //do the processing
        NodeIterator it = null;
        try {
            it = XPathAPI.eval(root, xpath, prefixResolver).nodeset();

        } catch (TransformerException e) {
            throw new ApiException(e, "IllegalArgument", 9906310, new Object[] {xpath, e.getMessage()});
        }
        // Matches are copied into a list before deleting, so removals cannot disturb the iteration
        // over the result set.
        List<Node> deleteList = new ArrayList<Node>();
        for (Node node=it.nextNode(); node != null; node=it.nextNode()) {
            deleteList.add(node);
        }
        for (Node node : deleteList) {
            // An attribute is not a child of its element, since its parent node is null in the
            // DOM. For example, "//@id" removes every id attribute through its owner element.
            if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                Element owner = ((Attr) node).getOwnerElement();
                if (owner != null) {
                    owner.removeAttributeNode((Attr) node);
                }
            } else if (node.getParentNode() != null) {
                node.getParentNode().removeChild(node);
            }
        }
        // Set the resulting root output value
        outValues[0].setNode(root);

        return 0;
    }
}
