package com.telrator.server.soa.runtime.databinding;

import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.Value;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.xml.XmlException;
import com.telrator.xml.XmlReader;
import com.telrator.xml.xsd.XsdValueCoder;

import org.apache.tuscany.sca.databinding.PullTransformer;
import org.apache.tuscany.sca.databinding.TransformationContext;
import org.apache.tuscany.sca.databinding.TransformationException;

/**
 * Setup a transformation that can turn 
 * an XmlReader into a Value.
 */
public class XmlReader2ValueTransformer implements PullTransformer<XmlReader, Value> {

	/**
	 * The input message type.
	 */
	RecordDataType inputMessageType;

	/**
	 * Holds the value built by the last transform() call. Each call overwrites it, so concurrent
	 * calls on one instance share this field.
	 */
	Value value;
	
	/**
	 * Stays -1 until setParamIdx() is called. It indexes elements of inputMessageType, which holds
	 * only the kept input parameters, so it counts among those and not among all procedure
	 * parameters.
	 */
	private int idxParam = -1;

    
    /** Constructor */
    public XmlReader2ValueTransformer(Procedure procedure) {
    	procedure.getSignatureDataType ();
    	// Starts as an empty record named after the procedure. Input parameters are appended in
    	// declaration order, keeping name, type, nullability and direction.
    	inputMessageType = DataTypeFactory.createProcedureDataType(procedure.getName());
        for (int ii=0;ii<procedure.getNumParameters();ii++) {
            Parameter param;
            param = procedure.getParameter(ii);
            // keep only parameters whose direction carries input
            if ( (param.getDirection() & 3 ) > 0 ) {
            	RecordElement re = inputMessageType.addElement(param.getName(), param.getDataType(), param.getNullable());
            	re.setDirection(param.getDirection());
            }
        }
    }

	/**
	 * Set the index of the input parameter whose type is used when reading from XML.
	 */
	public void setParamIdx(int idxParam) {
		this.idxParam = idxParam;
	}

    /**
     * Allocate a Value from this xmlReader.
     */
    public Value transform(XmlReader xmlReader, TransformationContext transformationContext) {
    	// A procedure with no input parameters yields null instead of a value.
    	if ( inputMessageType.getNumElements() == 0) {
    		return null;
    	}
    	value = inputMessageType.getElementType(this.idxParam).createValue();
    	// values of this base type take the XmlReader directly
    	if ( value.getBaseType() == 269 ) {
        	// The reader is attached as is, not reduced to a lexical string.
        	value.setXmlReader(xmlReader);
        	value.makeDurable();
        	return value;
    	}
    	String lexicalValue = null;
    	try {
			// Moves the reader once and takes its character content as the lexical form. If
			// reading fails, the failure is raised and nothing is decoded.
			xmlReader.next(1);
			lexicalValue = xmlReader.getCharacters();
		} catch (XmlException e) {
			throw new TransformationException(e);
		}
    	XsdValueCoder.decode(lexicalValue, value);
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
