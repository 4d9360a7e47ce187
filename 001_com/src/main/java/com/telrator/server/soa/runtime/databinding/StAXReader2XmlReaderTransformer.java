/*
 * Adapts a StAX XMLStreamReader to the runtime's XmlReader by wrapping it in a
 * StAXReadertoXMLReader, with one new wrapper for each transform call. The data-binding names are
 * null and the weight is zero.
 */
package com.telrator.server.soa.runtime.databinding;

import com.telrator.xml.XmlReader;
import com.telrator.xml.util.StAXReadertoXMLReader;

import javax.xml.stream.XMLStreamReader;

import org.apache.tuscany.sca.databinding.PullTransformer;
import org.apache.tuscany.sca.databinding.TransformationContext;

public class StAXReader2XmlReaderTransformer implements PullTransformer<XMLStreamReader, XmlReader> {

    
    public XmlReader transform(XMLStreamReader source, TransformationContext context) {
        return new StAXReadertoXMLReader(source);
    }
    
    public String getSourceDataBinding() {
    	return null;
    }

    public String getTargetDataBinding() {
    	return  null;
    }
    
    public int getWeight() {
    	return 0;
    }
}
