/*
 * Converts an Axiom element into a Saxon document. The element is copied into DOM and passed
 * through DOMHelper.promote, and a Saxon tree is then built from it. The Saxon configuration
 * stored for the current thread is used, or a new one when none is stored. Any failure is printed
 * and rethrown as a TransformationException, and the weight is 10.
 */
package com.telrator.server.soa.runtime.databinding;

import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NodeInfo;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.util.XMLUtils;
import org.apache.tuscany.sca.databinding.PullTransformer;
import org.apache.tuscany.sca.databinding.TransformationContext;
import org.apache.tuscany.sca.databinding.TransformationException;
import org.apache.tuscany.sca.databinding.impl.BaseTransformer;
import org.apache.tuscany.sca.databinding.impl.DOMHelper;
import org.w3c.dom.Node;

public class OMElement2NodeInfoTransformer extends BaseTransformer<OMElement, NodeInfo> implements PullTransformer<OMElement, NodeInfo> {


    /**
     * For each OMElement turn it into a NodeInfo
     */
    public NodeInfo transform(OMElement source, TransformationContext context) {
        try {
            Node node = XMLUtils.toDOM(source);
            //TBD: we may look into static instantiation
            Configuration configuration = ThreadLocalSaxonConfiguration.get();
            // A fresh Configuration is created only when the current thread has none stored.
            if (configuration == null) {
                configuration = new Configuration();
            }

            // The DOM node goes through promote before Saxon builds a document from it as a
            // DOMSource.
            node = DOMHelper.promote(node);
            return configuration.buildDocument(new DOMSource(node));
        } catch (Exception e) {
            e.printStackTrace();
            throw new TransformationException(e);
        }

    }

    @Override
    protected Class getSourceType() {
        return OMElement.class;
    }

    @Override
    protected Class getTargetType() {
        return NodeInfo.class;
    }

    /**
     * Same cost as the reverse step, NodeInfo2OMElementTransformer.
     */
    public int getWeight() {
        return 10;
    }

}
