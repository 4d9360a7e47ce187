package com.telrator.server.soa.runtime.databinding;

import java.util.HashMap;

import javax.xml.stream.XMLStreamReader;

import org.apache.tuscany.sca.databinding.TransformationContext;
import org.apache.tuscany.sca.databinding.impl.TransformationContextImpl;
import org.apache.tuscany.sca.databinding.jaxb.XMLStreamReader2JAXB;
import org.apache.tuscany.sca.interfacedef.DataType;

/**
 * Unmarshals XML into the JAXB object of the target data type set on it (the operation's output
 * type), for the transformation chains of CIS2JAXBTransformer, which pass no context.
 */
public class XMLStreamReader2JAXB2 extends XMLStreamReader2JAXB {

    private DataType targetDataType;

    public void setTargetDataTypeCls(DataType targetDataType) {
        this.targetDataType = targetDataType;
    }

    @Override
    public Object transform(XMLStreamReader source, TransformationContext context) {
        if (context == null) {
            context = new TransformationContextImpl(null, targetDataType, new HashMap<String, Object>());
        }
        return super.transform(source, context);
    }
}
