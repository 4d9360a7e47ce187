package com.telrator.server.api.runtime.services;

import com.telrator.common.api.ApiException;
import com.telrator.common.repository.Path;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.data.types.XsdDataTypes;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.dom.DomUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 ** Sets the text of the element selected by an XPath expression in the specified XML envelope,
 ** or an attribute of that element, to the value of the specified environment variable.
 ** If the caller specified an attribute name, that attribute is set.
 ** If the caller omitted the attribute or it was blank, the element's text is replaced.
 */
public class SetNodeValueFromEnvironmentProcedure extends AbstractServicesProcedure {

    /**
     ** getPath - get the path to this procedure.
     ** 
     ** @return the path to this procedure.
     */
    public String getPath() {
        return "/lib/services/SetNodeValueFromEnvironment";                      // full path of SetNodeValueFromEnvironment
    }

    /**
     ** getBuiltInProcedureInfo - get the info about this procedure.
     ** 
     ** @return the info about this procedure.
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        BuiltInProcedureInfo bpInfo = createInfo("SetNodeValueFromEnvironment", 3); //$NON-NLS-1$

        // add in parameters
        bpInfo.addParameter("envelope",           (byte) 2,  JdbcDataTypes.XML);              //$NON-NLS-1$
        bpInfo.addParameter("xpath",              (byte) 1,  XsdDataTypes.STRING_2001);       //$NON-NLS-1$
        bpInfo.addParameter("namespacePrefixes",  (byte) 1,  DeleteElementProcedure.NAMESPACE_ARRAY); //$NON-NLS-1$
        bpInfo.addParameter("namespaceURIs",      (byte) 1,  DeleteElementProcedure.PREFIX_ARRAY); //$NON-NLS-1$
        bpInfo.addParameter("variableName",       (byte) 1,  JdbcDataTypes.VARCHAR);
        bpInfo.addParameter("attributeName",      (byte) 1,  XsdDataTypes.QNAME_2001);

        return bpInfo;
    }

    /**
     ** invokeInternal - invoke this procedure.
     ** 
     ** @param request    - the request
     ** @param tcontext   - the transaction context
     ** @param args       - the input values
     ** @param outValues  - the output values
     ** 
     ** @return             - the result value
     */
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) {
        // Arguments arrive by position in the order declared in getBuiltInProcedureInfo, so each
        // base-type check here must move with any reordering of those parameters.
        if (args.length != 6
            || args[0].getBaseType() != 269
            || args[1].getBaseType() != 267
            || args[2].getBaseType() != 4100
            || args[3].getBaseType() != 4100
            || args[4].getBaseType() != 267
            || args[5].getBaseType() != 267)
        { 
            throwBadArgumentTypeException();
        }

        Document envelope = validateEnvelopeArg(args[0], null);                 // validate the envelope
        String xpath = validateXPathArg(args[1], "xpath");                      // validate the xpath
        PrefixResolver prefixResolver = validateXPathPrefixResolverArgs(envelope, args[2], args[3]); // validate the prefix resolver params
        String variableName = validateVariableName(args[4]);                    // the environment variable name
        QName attributeName = validateAttrName(args[5]);                        // the attribute name
        
        // Only the first node the XPath selects is changed; any further matches are ignored.
        Node node = null;
        try {
            node = XPathAPI.eval(envelope, xpath, prefixResolver).nodeset().nextNode(); // get the node
        } catch (TransformerException e) {
            throw new ApiException(e, "IllegalArgument", 9906310, new Object[] {xpath, e.getMessage()});
        }
        
        // An empty match and a match on an attribute or text node are both rejected, because only
        // an element can receive new text or an attribute.
        if (node == null || node.getNodeType() != Node.ELEMENT_NODE)
            throw new ApiException("IllegalArgument", 9906309, new Object[] {xpath});

        // The value is read through the GetEnvironment procedure, so it follows that procedure's
        // rules, including upper-cased lookup of user variables.
        ProcedureRequest getEnv = RequestManager.Provider.getInstance().
                createProcedureRequest(request, tcontext, new Path("/lib/util/GetEnvironment")); //$NON-NLS-1$
        
        try {
            Value[] getEnvArgs = getEnv.getProcedure().getProcDataType().getInputType().createValueArray();
            getEnvArgs[0].setString(variableName);                              // go for what the caller wants
            getEnv.invoke(getEnvArgs);                                          // get it
            Value value = getEnv.getOutputValues()[0];                          // now grab the result
            
            // The node-type check above makes this cast safe.
            Element elem = (Element)node;                                       // node is known to be an element
            
            if (attributeName == null) {                                        // no attribute
                // Nodes are collected first because removing a node while stepping with
                // getNextSibling would end the walk at the removed node.
                List<Node> textNodes = new ArrayList<Node>();                   // collection of old text nodes
                // Only direct text children are removed; child elements and other node types stay
                // where they are.
                for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling())
                    if (n.getNodeType() == Node.TEXT_NODE)
                        textNodes.add(n);                                       // keep these for later; can't change while walking
                for (Node n : textNodes)
                    n.getParentNode().removeChild(n);                           // blow them away

                // A null variable leaves the element with no text at all rather than empty text.
                if (!value.isNull()) {                                              // if the value isn't null,
                    Text text = elem.getOwnerDocument().createTextNode(value.toString()); // create the new text node
                    elem.appendChild(text);                                      // add it to elem
                }
            } else {
                // Unlike the text case, a null variable still writes the attribute, with an empty
                // value.
                DomUtils.addAttribute(elem, attributeName, value.isNull() ? "" : value.toString()); // create/replace the attribute value
            }
            
            // Closing here on success lets the finally block skip its second close.
            getEnv.close(Request.REQUEST_STATUS_SUCCESS);
        } finally {
            // This is reached without a close only when something above threw.
            if (!getEnv.isClosed())
                getEnv.close(Request.REQUEST_STATUS_FAILED); // ensure close
        }

        outValues[0].setNode(envelope);
        return 0;
    }

    /**
     ** validateVariableName - get and validate the variableName argument.
     ** 
     ** @param value  - the Value object
     ** 
     ** @return  - the validated variableName value
     */
    private String validateVariableName(Value value) {
        // An empty string passes this check; only SQL null is refused.
        if (value.isNull())                                                     // has to be set
            throw new ApiException("IllegalArgument", 9906320, new Object[] {"variableName"}); //$NON-NLS-1$

        return value.toString();
    }

    /**
     ** validateAttrName - get and validate the attributeName argument.
     ** 
     ** @param value  - the Value object
     ** 
     ** @return  - the validated attribute name, or null if none was given
     */
    private QName validateAttrName(Value value) {
        // A null or whitespace-only name means the caller wants the element's text set, not an
        // attribute.
        if (value.isNull() || value.toString().trim().length() == 0)            // no attribute to munge
            return null;
        try {
            // QName.valueOf accepts either a bare local name or the "{namespaceURI}localPart"
            // form.
            return QName.valueOf(value.toString());
        } catch (Exception e) {
            throw new ApiException("IllegalArgument", 9906307, new Object [] {value.toString()});
        }
    }
}
