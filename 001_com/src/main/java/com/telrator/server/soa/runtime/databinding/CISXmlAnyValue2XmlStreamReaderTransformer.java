/*
 * Adapts a Value's XmlReader to a StAX reader, without checking the value's base type. A null
 * value, or a value with no reader, gives null instead of a reader.
 */
package com.telrator.server.soa.runtime.databinding;

import com.telrator.data.Value;
import com.telrator.xml.util.XmlReader2StAXReader;

import javax.xml.stream.XMLStreamReader;

import org.apache.tuscany.sca.databinding.PullTransformer;
import org.apache.tuscany.sca.databinding.TransformationContext;

public class CISXmlAnyValue2XmlStreamReaderTransformer implements PullTransformer<Value, XMLStreamReader>
{

    /**
     * @see org.apache.tuscany.sca.databinding.Transformer#transform(java.lang.Object, org.apache.tuscany.sca.databinding.TransformationContext)
     */
    public XMLStreamReader transform(Value value, TransformationContext transformationContext)
    {
        // getXmlReader is called twice, once for the test and once for the adapter.
        if (value != null && value.getXmlReader() != null)
            return new XmlReader2StAXReader(value.getXmlReader());
        else
            return null;
    }

    /**
     * @see org.apache.tuscany.sca.databinding.Transformer#getSourceDataBinding()
     */
    public String getSourceDataBinding()
    {
        // Both binding names are null and the weight is 0.
        return null;
    }

    /**
     * @see org.apache.tuscany.sca.databinding.Transformer#getTargetDataBinding()
     */
    public String getTargetDataBinding()
    {
        return null;
    }

    /**
     * @see org.apache.tuscany.sca.databinding.Transformer#getWeight()
     */
    public int getWeight()
    {
        return 0;
    }

}
