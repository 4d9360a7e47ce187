/*
 * Exposes the outcome of a ProcedureRequest. When metadata is requested, the parameter metadata is
 * copied from the request's procedure into ApiParameter objects. Output values are read once the
 * request has finished and the result is marked blocking. Plain values are returned inline, while
 * cursor-bearing values become TabularResult objects registered with the request's transaction
 * context and referenced by id. close() closes those tabular results, removes this result from the
 * context and closes the request, and setBlocking must come before getOutputs for outputs to
 * appear.
 */
package com.telrator.server.api.core.execute;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.api.ApiAttributeCoder;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.AttributeList;
import com.telrator.common.api.ConvertApi;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.NameTypePair;
import com.telrator.data.Value;
import com.telrator.server.api.core.ApiParameter;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.Request;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Contains the result from a procedure invocation.
 */
public class ProceduralResult extends RequestResult {

    /**
     * Stays null until fetchMetadata builds it, and is reused after that.
     */
    List<ApiParameter> metadata;
    List<ParameterValue> outputs;
    Integer rowsAffected;
    /**
     * Every TabularResult created for an output, kept so that close() can close them.
     */
    List<TabularResult> tabularResult = new ArrayList<TabularResult>();
    ProcedureRequest procRequest;
    
    boolean includeMetadata = false;
    boolean isBlocking = false;
    
    public ProceduralResult(ProcedureRequest request, int[] memberIds) {
        super(request, 0, memberIds);
        this.procRequest = request;
    }
    
    /**
     * Builds the outputs list through getOutputs, which produces nothing unless the request has
     * completed and blocking is set.
     */
    public void fillInResult() {
        getOutputs();
        getRowsAffected();
    }


    @Override
    public void setIncludeMetadata(boolean includeMetadata) {
        this.includeMetadata = includeMetadata;
        // Metadata is fetched when the flag is turned on; turning it off keeps the cached list,
        // but getMetadata then returns null.
        if (includeMetadata) {
            fetchMetadata();
        }
    }
    
    public boolean includeMetadata() {
        return this.includeMetadata;
    }
    
    public void setBlocking(boolean blocking) {
        this.isBlocking = blocking;
    }
    
    public boolean isBlocking() {
        return this.isBlocking;
    }
    
    private void fetchMetadata() {
        if (metadata != null)
            return;
        metadata = new ArrayList<ApiParameter>();
        Procedure proc = this.procRequest.getProcedure();
        // Creates one ApiParameter for each procedure parameter, in the procedure's order.
        for (int i = 0; i < proc.getNumParameters(); i++) {
            Parameter param = proc.getParameter(i);
            ApiParameter apiParam = new ApiParameter();
            apiParam.setName(param.getName());
            apiParam.setDatatype(param.getDataType());
            apiParam.setDirection(param.getDirection());
            apiParam.setNullable(param.getNullable());
            apiParam.setAttributes(getAttributeList(param));
            metadata.add(apiParam);
        }
    }
    
    private AttributeList getAttributeList(Parameter param) {
	    // A parameter with no attribute map gets a null list rather than an empty one.
	    if (null == param.getAttributes())
            return null;
	    boolean isDatasource = param.getType()==8;
        AttributeList attrList = new AttributeList();
        // The TreeMap copy walks the attribute names in sorted order without touching the
        // parameter's own map.
        Map attrs = new TreeMap(param.getAttributes());
        if (attrs.size() > 0) {
            Iterator it = attrs.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String name = (String) entry.getKey();
                Object value = entry.getValue();
                // For parameters where isDatasource holds, attributes with null values are left
                // out; other parameters keep them.
                if (value == null && isDatasource)
                    continue;
                int type = -1;
                // Attribute types are chosen by name first: the two password keys and "url" get
                // fixed type codes, "userDeletedSet" is handled below, and ApiAttributeCoder works
                // out the type of any other attribute from its value.
                if ("password".equals(name) || "appPassword".equals(name)) {
                    type = 37;
                } else {
                    if ("url".equals(name)) {
                        type = 9;
                    } else {
                        if ("userDeletedSet".equals(name)) {
                            // The set of name/type pairs becomes a list of strings, each made of
                            // the name, a comma and the type string from ConvertApi; for example,
                            // a pair named id gives "id," followed by its type string.
                            List list = new ArrayList();
                            Set<NameTypePair> set = (Set<NameTypePair>) value;
                            for (NameTypePair pair : set) {
                                StringBuffer b = new StringBuffer(pair.name);
                                b.append(',').append(ConvertApi.convertMetadataTypeToTypeString(pair.type));
                                list.add(b.toString());
                                value = list;
                            }
                            type = 31;
                        } else {
                            type = ApiAttributeCoder.determineAttributeType(value);
                        }
                    }
                }
                attrList.add(name, type, value);
            }
            if (attrList.size() > 0) {
                // Sorting happens only when something was added.
                attrList.sortOnName();
            }
        }

        return attrList;
	}



	public void validateRequest() {
        // Statuses 7 and 8 raise an ApiException that wraps the request's exception. The error
        // code comes from a CompositeRuntimeException, and any other or missing exception gives
        // code 0. Every other status returns without effect.
        switch (this.request.getStatus()) {
            case 7:
            case 8: {
                int errorCode = 0;
                Throwable t = this.request.getException();
                if (null != t && t instanceof CompositeRuntimeException)
                    errorCode = ((CompositeRuntimeException)t).getCode();
                throw new ApiException(t, "IllegalState", errorCode, new Object[] { this.request.getExceptionMessage()});
            }
        }
    }
    
    @Override
    public boolean isCompleted() {
        // Statuses 1, 2 and 3 count as still running; every other status, including any value not
        // listed, counts as completed.
        switch (this.request.getStatus()) {
            case 1:
            case 2:
            case 3:
                return false;
            default:
                return true;
        }
    }

    public List<ApiParameter> getMetadata() {
        // Returns null whenever metadata is not included, even if it was fetched earlier.
        if (includeMetadata) {
            return metadata;
        } else {
            return null;
        }
    }


    public List<ParameterValue> getOutputs() {
        // Before completion, or when the result is not blocking, the outputs are reported as null
        // rather than as an empty list.
        if(!isCompleted()) {
            return null;
        }
        if (!isBlocking) { 
        	return null;
        }
        // The list is built once and then cached. If the request is already closed at the first
        // call, or it has no output values, the result stays null.
        if (outputs == null && !this.request.isClosed()) {
            Value[] outputValues = this.procRequest.getOutputValues();
            if (outputValues != null) {
                outputs = new ArrayList<ParameterValue>();
                // Tabular outputs are numbered from 1 in the order they appear, so the outputs
                // scalar, table, table give numbers 1 and 2.
                int cursorCount = 1;
                for (Value value : outputValues) {
                    // Values of base types 4097 and 4098 are read through a table cursor, so they
                    // are wrapped in a TabularResult and referenced by its id; every other value
                    // is stored inline.
                    if (value.getBaseType() != 4097 && value.getBaseType() != 4098) {
                        //The parameter name is not used (set to ?)
                        ParameterValue param = new ParameterValue("?", value.getDataType(), value, null);
                        outputs.add(param);
                    } else {
                        TabularResult  tempResult = new TabularResult(this, cursorCount++, getMemberIds(), value.getTableCursor());
                        tabularResult.add(tempResult); 
                         // Add tempResult to the TransactionContext
                        TransactionContext tcontext = request.getTransactionContext();
                        // Registering the tabular result in the request's transaction context ties
                        // it to this request; close() later checks that context for results still
                        // related to this one.
                        tcontext.addRequestResult(tempResult);
                        ParameterValue param = new ParameterValue("?", value.getDataType(), null, tempResult.getId());
                        outputs.add(param);
                    }
                }
            }
        }
        return outputs;
    }
    
    @Override
    public void close() {
        // A second call to close does nothing.
        if (closed)
            return;
        try {
        	if(tabularResult != null) {
        		for(TabularResult result: tabularResult) {
        			// Tabular results are closed before this result leaves the context and before
        			// the request itself is closed.
        			result.close();
        		}
        	}
            TransactionContext tcontext = request.getTransactionContext();
            tcontext.removeRequestResult(this);
            // warn if the tcontext still has related results
            if(tcontext.getRelatedRequestResults(this).isEmpty() != true){
            	System.out.println("Warning: Transaction Context still contains open requests after closing procedure result [result leak]");	
            }            
         // The request is closed with success status whatever its earlier status was.
         this.request.close(Request.REQUEST_STATUS_SUCCESS);
        } finally {
            // The closed flag is set and the thread-local request logging state is cleared even
            // when closing throws.
            closed = true;
            Logger.clearRequestTL();

        }
    }
}
