package com.telrator.server.soa.runtime.databinding;

import com.telrator.data.Value;
import com.telrator.data.internal.XmlValue;
import com.telrator.data.types.XsDataTypes;
import com.telrator.xml.XmlReader;

import org.apache.tuscany.sca.databinding.PullTransformer;
import org.apache.tuscany.sca.databinding.TransformationContext;

/**
 * Setup a transformation that can turn 
 * an XmlReader into an XML Value.
 */
public class XmlReader2XmlValueTransformer implements PullTransformer<XmlReader, Value> {

    /** Constructor */
    public XmlReader2XmlValueTransformer() {
    }

    /**
     *  Allocate a durable XML Value from this xmlReader.
     */
    public Value transform(XmlReader xmlReader, TransformationContext transformationContext) {
    	// Always created with the XSANYTYPE type, so the result does not depend on any procedure
    	// signature. The reader is attached directly and never decoded to text.
    	Value value = new XmlValue(XsDataTypes.XSANYTYPE);
    	value.setXmlReader(xmlReader);
    	value.makeDurable();
    	return value;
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
