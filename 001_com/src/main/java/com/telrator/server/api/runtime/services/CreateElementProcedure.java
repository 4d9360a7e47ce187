/*
 * Registers a built-in that inserts a new element under every element matched by an XPath. The
 * XPath is evaluated against a root document or element, and the root is returned through the
 * in-out parameter. The root comes first because it is also the resolver's default node. Then come
 * the XPath, a resolver built from the prefix and URI arrays, the element name parsed through that
 * resolver, and an optional position. Matches are collected before any insertion, and non-element
 * matches are ignored.
 */
package com.telrator.server.api.runtime.services;

import com.telrator.common.api.ApiException;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.data.types.XsdDataTypes;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.dom.DomUtils;

import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class CreateElementProcedure extends AbstractServicesProcedure {

    @Override
    public String getPath() {
        return "/lib/services/CreateElement";
    }

    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        BuiltInProcedureInfo bpInfo = createInfo("CreateElement", 3);

        bpInfo.addParameter("root",              (byte) DatabaseMetaData.procedureColumnInOut,  JdbcDataTypes.XML);
        bpInfo.addParameter("elementName",       (byte) DatabaseMetaData.procedureColumnIn,     XsdDataTypes.QNAME_2001);
        bpInfo.addParameter("position",          (byte) DatabaseMetaData.procedureColumnIn,     JdbcDataTypes.INTEGER);
        bpInfo.addParameter("parentXPath",       (byte) DatabaseMetaData.procedureColumnIn,     XsdDataTypes.STRING_2001);
        bpInfo.addParameter("namespacePrefixes", (byte) DatabaseMetaData.procedureColumnIn,     NAMESPACE_ARRAY);
        bpInfo.addParameter("namespaceURIs",     (byte) DatabaseMetaData.procedureColumnIn,     PREFIX_ARRAY);

        return bpInfo;
    }

    @Override
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] inValues, Value[] outValues) {

        // validate inValues
        if(inValues.length != 6 ||
           inValues[0].getBaseType() != 269  ||
           inValues[1].getBaseType() != 267  ||
           inValues[2].getBaseType() != 265 ||
           inValues[3].getBaseType() != 267  ||
           inValues[4].getBaseType() != 4100   ||
           inValues[5].getBaseType() != 4100) {
            // Rejects the call when the argument count is not six or any argument's base type does
            // not match the expected code for its position.
            throwBadArgumentTypeException();
        }

        Element root         = validateDocOrElementArg(inValues[0], "root");
        String parentXPath   = validateXPathArg(inValues[3], "parentXPath");
        PrefixResolver prefixResolver =
                               validateXPathPrefixResolverArgs(root, inValues[4], inValues[5]);
        // The resolver has to exist before the name is parsed so that a prefix in elementName can
        // resolve. The lenient overload allows a null name and leaves an unknown prefix without a
        // namespace.
        QName elementName      = validateQNameArg(inValues[1], true, "elementName", prefixResolver);
        // no position given == -1
        int position           = -1;
        // When no position is given, -1 is passed to DomUtils.insertElement unchanged.
        if (!inValues[2].isNull()) {
            position = inValues[2].getInteger();
        }

        //do the processing
        NodeIterator it = null;
        try {
            // An invalid expression or unknown prefix in the XPath surfaces as a
            // TransformerException. It is reported with the expression and the parser message.
            it = XPathAPI.eval(root, parentXPath, prefixResolver).nodeset();

        } catch (TransformerException e) {
            throw new ApiException(e, "IllegalArgument", 9906310, new Object[] {parentXPath, e.getMessage()});
        }
        // All matches are gathered before anything is inserted, so new elements cannot change
        // which nodes the iteration visits.
        List<Element> createList = new ArrayList<Element>();
        for (Node node=it.nextNode(); node != null; node=it.nextNode()) {
            // Text, attribute and other non-element matches are skipped. If nothing matches, root
            // is returned unchanged.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                createList.add((Element)node);
            }
        }
        for (Element parentElement : createList) {
            // The same name and position are used for every parent. For example, an XPath matching
            // three elements gets one new child each.
            DomUtils.insertElement(parentElement, elementName, position);
        }
        // Set the resulting root output value
        outValues[0].setNode(root);

        return 0;
    }
}
