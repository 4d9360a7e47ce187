/*
 * Converts a Saxon node to an Axiom element. The node is serialized to XML text with QueryResult,
 * and an Axiom tree is then built over a StAX reader on that text. Any failure along the way is
 * rethrown as a TransformationException. The weight of 10 is the cost Tuscany adds for this step
 * when it chooses a transformation path.
 */
package com.telrator.server.soa.runtime.databinding;

import java.io.StringReader;

import javax.xml.stream.XMLStreamReader;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.QueryResult;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.tuscany.sca.databinding.PullTransformer;
import org.apache.tuscany.sca.databinding.TransformationContext;
import org.apache.tuscany.sca.databinding.TransformationException;
import org.apache.tuscany.sca.databinding.impl.BaseTransformer;

public class NodeInfo2OMElementTransformer extends BaseTransformer<NodeInfo, OMElement> implements PullTransformer<NodeInfo, OMElement> {

    /**
     * For each NodeInfo turn it into an OMElement
     */
    public OMElement transform(NodeInfo source, TransformationContext context) {
        try {
            // The node is written out as standalone markup, so the new element does not share
            // storage with the Saxon tree.
            String tmpStr = QueryResult.serialize(source);
            // create Reader
            XMLStreamReader xsr =
                StAXUtils.createXMLStreamReader(new StringReader(tmpStr));
            // create OMStAXBuilder

            StAXOMBuilder builder = new StAXOMBuilder(xsr);
            // get document element
            OMElement element = builder.getDocumentElement();
            // StAXOMBuilder builds children on demand. This works after return because the reader
            // sits over an in-memory string.
            return element;
        } catch (Exception e) {
            throw new TransformationException(e);
        }

    }

    @Override
    protected Class getSourceType() {
        return NodeInfo.class;
    }

    @Override
    protected Class getTargetType() {
        return OMElement.class;
    }

    /**
     * Tuscany sums these weights along a candidate path and prefers the path with the lower total.
     */
    public int getWeight() {
        return 10;
    }

}
