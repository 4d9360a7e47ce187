/*
 * Wraps a table cursor as an XMLStreamReader by building a CompositeXmlStreamReader2 over it and
 * giving the reader the namespace last passed to setNamespace. The constructor builds a
 * procedure-style record type named response, with a single row element that takes the cursor's
 * record type. Owner transformers call setParamIdx and setNamespace before each transform, and
 * those values stay in place until they are next set.
 */
package com.telrator.server.soa.runtime.databinding;

import com.telrator.common.logging.Logger;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.TableCursor;
import com.telrator.xml.util.CompositeXmlStreamReader2;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.tuscany.sca.databinding.PullTransformer;
import org.apache.tuscany.sca.databinding.TransformationContext;
import org.apache.tuscany.sca.interfacedef.util.XMLType;

public class CISCursor2XmlStreamReaderTransformer implements PullTransformer<TableCursor, XMLStreamReader> {

	private RecordDataType outputMessageType;
	
	private Map properties = new HashMap<String, Object>();
	/**
	 * Holds -1 until setParamIdx is called.
	 */
	private int idxParam = -1;
	private DataType inputPartSchemaType = null;
	private org.apache.tuscany.sca.interfacedef.DataType<XMLType> targetDataType;
	private String namespace;

    private static Logger logger = Logger.getLogger(CISCursor2XmlStreamReaderTransformer.class);


	/**
	 * Only the cursor's record type is used here. transform reads from the cursor it is given, not
	 * from this one.
	 */
	public CISCursor2XmlStreamReaderTransformer(TableCursor cursor) {
		RecordDataType signDataType = cursor.getDataType();
		outputMessageType = DataTypeFactory.createProcedureDataType("response");

        RecordElement re = outputMessageType.addElement("row", signDataType, (byte) 2);
        re.setDirection(4); // for a procedure, the param notes the parameter direction
		
	} 
	
	/**
	 * Records the position of the parameter the next element corresponds to.
	 */
	public void setParamIdx(int idx){
		idxParam = idx;
	}
	
	public void setTargetDataType(org.apache.tuscany.sca.interfacedef.DataType<XMLType> targetDataType){
		this.targetDataType = targetDataType;
	}

	/**
	 * Must be called before transform for the reader to carry a namespace; otherwise the reader
	 * receives null.
	 */
	public void setNamespace(String namespace){
		this.namespace = namespace;
	}

	/**
	 * A new reader is built on every call, and the context argument is not read.
	 */
	public XMLStreamReader transform(TableCursor tcursor, TransformationContext transformationContext) {
		CompositeXmlStreamReader2 reader = new CompositeXmlStreamReader2(tcursor);
		reader.setNameSpace(namespace);
		return reader;
			}

	@Override
	public String getSourceDataBinding() {
		return null;
	}

	@Override
	public String getTargetDataBinding() {
		return null;
	}

	@Override
	public int getWeight() {
		return 0;
	}

}
