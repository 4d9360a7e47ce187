/*
 * Adapts a server procedure request to the extension-side procedure reference interface, so that
 * custom procedure code can describe, call, read and close it. Parameter metadata comes from the
 * request's repository procedure. When the request is a ProcedureReference2ProcedureRequest,
 * invocation and output reads pass straight to the procedure reference inside it. Otherwise they
 * go through the request, with values converted by JavaObjectCoder. Table outputs come back as
 * JDBC ResultSets. A CompositeRuntimeException from invoke, the row count, the output reads or
 * close is rethrown as CustomProcedureException.
 */
package com.telrator.server.customproc.cvt;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.data.coder.JavaObjectCoder;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.extension.CustomCursor;
import com.telrator.extension.CustomProcedureException;
import com.telrator.extension.ParameterInfo;
import com.telrator.extension.ProcedureReference;
import com.telrator.server.repository.Procedure;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ProcedureRequest2ProcedureReference implements ProcedureReferenceCloseCheck {

	/**
	 * The request that every method delegates to.
	 */
	private ProcedureRequest request;
    /**
     * Set only by close, and set before the request's own close runs, so it reads true even when
     * that close throws.
     */
    private boolean isClosed;

    /**
     * Output Values of an ordinary request, fetched on the first getOutputValue call and kept for
     * the life of this object.
     */
    private Value[] cachedValueOutputs;
	/**
	 * Converted outputs of a wrapped procedure reference, fetched on the first getOutputValue call
	 * and kept for the life of this object.
	 */
	private Object[] cachedJavaOutputs;

	public ProcedureRequest2ProcedureReference(ProcedureRequest request) {
		this.request = request;
	}

	@Override
	public ParameterInfo[] getParameterInfo() {
		// Builds one ParameterInfo per repository parameter, in parameter order.
		Procedure proc = request.getProcedure();

		ParameterInfo[] paramInfo = new ParameterInfo[proc.getNumParameters()];
        for (int i=0; i<paramInfo.length; i++) {
            String name = proc.getParameter(i).getName();
            // map the repository parameter direction onto the extension direction code
            int direction = 0;
            // Direction codes 0, 1, 2 and 4 carry over unchanged. Any other code falls to the
            // default and leaves direction at 0, so a code of 3 yields 0.
            switch (proc.getParameter(i).getDirection()) {
            case 0:
            	direction = 0;
            	break;

            case 1:
                direction = 1;
                break;

            case 2:
            	direction = 2;
                break;

            case 4:
            	direction = 4;
                break;

            default:
                break;
           }
            
            DataType dataType = proc.getParameter(i).getDataType();
            // A record parameter gets a nested ParameterInfo array with one entry per record
            // element, holding the element name and its JDBC type.
            if (dataType instanceof RecordDataType) {
            	ParameterInfo[] record=new ParameterInfo[((RecordDataType)dataType).getNumElements()];
            	for (int j=0;j<record.length; j++) {
            		 record[j] = new ParameterInfo(((RecordDataType)dataType).getElementName(j), JdbcDataTypes.getJdbcType(((RecordDataType)dataType).getElementType(j)));
            	}
            	if (record!=null) {
            		// Record parameters use type code 5521 and pass the repository direction as
            		// is, not the mapped direction.
            		paramInfo[i] = new ParameterInfo(name, 5521, proc.getParameter(i).getDirection(), record);
            	}
            	else {
                    paramInfo[i] = new ParameterInfo(name, 5520, proc.getParameter(i).getDirection());
                }
                
            }
            else {
            	// Scalar parameters carry their JDBC type and the mapped direction.
            	paramInfo[i] = new ParameterInfo(name, JdbcDataTypes.getJdbcType(dataType), direction);
            }
		}

		return paramInfo;
	}

	@Override
	public void invoke(Object[] inputValues) throws CustomProcedureException, SQLException {
	    try {
	        // A wrapped reference takes the Java inputs unconverted. Otherwise the inputs are
	        // coded to Values against the signature's input record type before the request runs.
	        if (this.request instanceof ProcedureReference2ProcedureRequest) {
                ((ProcedureReference2ProcedureRequest) this.request)
                        .getProcedureReference().invoke(inputValues);
	        }
	        else {
                this.request.invoke(JavaObjectCoder.javaObjectsToValues(inputValues,
                        this.request.getProcedure().getSignatureDataType().getInputType()));
	        }
	    }
        catch (CompositeRuntimeException ex) {
            throw new CustomProcedureException(ex);
        }
	}

	@Override
	public int getNumAffectedRows() throws CustomProcedureException, SQLException {
	    try {
	        return request.getNumRowsAffected();
	    }
        catch (CompositeRuntimeException ex) {
            throw new CustomProcedureException(ex);
        }
	}

	@Override
	public Object[] getOutputValues() throws CustomProcedureException, SQLException {
	    try {
    	    // A wrapped reference already returns Java objects, so only its CustomCursor entries
    	    // need converting.
    	    if (request instanceof ProcedureReference2ProcedureRequest) {
    	        return customCursorsToResultSets(
    	                ((ProcedureReference2ProcedureRequest) request).getProcedureReference());
    	    }

    	    // Ordinary outputs are converted one by one; a null output array gives null.
    	    return valuesToJavaObjects(request.getOutputValues());
	    }
        catch (CompositeRuntimeException ex) {
            throw new CustomProcedureException(ex);
        }
	}

    /**
     * Return the procedure output value at the given (0 based) index. Note: this
     * method is not in the interface.
     *
     * @param index 0 based index of the output parameter
     * @return output value at the index, where table cursors of the request are
     *      converted to JDBC ResultSet instances
     *
     * @throws ArrayIndexOutOfBoundsException
     */
	public Object getOutputValue(int index)
	        throws ArrayIndexOutOfBoundsException, CustomProcedureException, SQLException {
	    try {
        	if (request instanceof ProcedureReference2ProcedureRequest) {
        	    // Outputs are fetched once and cached, so later index lookups do not read the
        	    // request again. CustomCursors in the reference's outputs are converted to
        	    // ResultSets.
        	    if (cachedJavaOutputs == null) {
        	        cachedJavaOutputs = customCursorsToResultSets(
        	                ((ProcedureReference2ProcedureRequest) request).getProcedureReference());
        	    }
        	    // An index outside the cached array throws ArrayIndexOutOfBoundsException.
        	    return cachedJavaOutputs[index];
        	}
        
        	if (cachedValueOutputs == null) {
        	    cachedValueOutputs = request.getOutputValues();
        	}
        
        	// Conversion runs on each call; only the raw Values are cached.
        	return valueToJavaObject(cachedValueOutputs[index]);
	    }
        catch (CompositeRuntimeException ex) {
            throw new CustomProcedureException(ex);
        }
	}

	/**
	 * Convert the custom cursor outputs of the procedure reference to standard
	 * JDBC ResultSet instances.
	 */
	private static Object[] customCursorsToResultSets(ProcedureReference proc)
	        throws CustomProcedureException, SQLException {
        // A null output array is passed through as null.
        Object[] ccObjs = proc.getOutputValues();
        if (ccObjs == null) {
            return null;
        }

        // The copy is made only when the first CustomCursor turns up at index i, and entries 0 to
        // i-1 are copied over then; later plain entries are copied one at a time. Outputs [a,
        // cursor, b] give a new array [a, wrapper, b]. With no cursor at all, the reference's own
        // array is returned.
        Object[] rsObjs = null;
        for (int i=0; i<ccObjs.length; i++) {
            if (ccObjs[i] instanceof CustomCursor) {
                if (rsObjs == null) {
                    rsObjs = new Object[ccObjs.length];
                    System.arraycopy(ccObjs, 0, rsObjs, 0, i);
                }
                // Each cursor is wrapped with a null second argument and the reference's class
                // name.
                rsObjs[i] = new CustomCursor2ResultSet(
                        (CustomCursor) ccObjs[i], null,
                        proc.getClass().getName());
            }
            else if (rsObjs != null) {
                rsObjs[i] = ccObjs[i];
            }
        }

        return (rsObjs != null) ? rsObjs : ccObjs;
	}

	/**
	 * Null input gives null; otherwise the result has the same length, and null elements stay
	 * null.
	 */
	static Object[] valuesToJavaObjects(Value[] values) {
	    if (values == null) {
	        return null;
	    }

        Object[] objs = new Object[values.length];
        for (int i=0; i<values.length; i++) {
            objs[i] = valueToJavaObject(values[i]);
        }

        return objs;
	}

	/**
	 * Convert the proc request output value to a java object. Table cursors
	 * are converted to standard JDBC ResultSets.
	 *
	 * @param value request output parameter
	 * @return converted value
	 */
	private static Object valueToJavaObject(Value value) {
        if (value == null) {
            return null;
        }

        Object obj;
        // Base type 4097, or base type 4098 with sub type 4225 or 4229, is treated as a table
        // cursor and returned as a ResultSet.
        if (value.getBaseType() == 4097 ||
           (value.getBaseType() == 4098 &&
                (value.getSubType() == 4225 ||
                 value.getSubType() == 4229))
           ) {
            ResultSet resultSet = null;
            // A value that already wraps a ResultSet hands back that ResultSet rather than being
            // wrapped a second time. If the wrapped ResultSet is null, the code falls back to
            // wrapping the table cursor.
            if (value instanceof ResultSet2TableCursor) {
                resultSet = ((ResultSet2TableCursor) value).getResultSet();
            }
            if( resultSet == null ) {
                resultSet = new CustomCursor2ResultSet(value.getTableCursor());
            }
            obj = resultSet;
        }
        else {
            // All other values go through the generic Java object coder.
            obj = JavaObjectCoder.valueToJavaObject(value);
        }
        return obj;
	}

	@Override
	public void cancel() {
		this.request.cancel();
	}

	@Override
	public void close() throws CustomProcedureException, SQLException  {
        try {
            // The flag is set first, so isClosed reports true even if the request close throws.
            isClosed = true;
            // Close reports success status to the request, whatever happened before.
            this.request.close(Request.REQUEST_STATUS_SUCCESS);
        }
        catch (CompositeRuntimeException ex) {
            throw new CustomProcedureException(ex);
        }
	}

	@Override
	public String getProcName() {
		return this.request.getProcedure().getName();
	}

	@Override
	public boolean isClosed() {
		return isClosed;
	}
}
