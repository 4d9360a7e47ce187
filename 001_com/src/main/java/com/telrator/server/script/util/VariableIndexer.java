/*
 * Resolves a script variable reference, stored as an index path, to the value it names. The path
 * list holds the declared DataType in slot 0 and a root in slot 1, either an Integer slot in
 * ScriptVariables or a Value itself. Any further steps follow, each a fixed zero-based Integer or
 * a ValueExpression that gives a 1-based index at run time.
 */
package com.telrator.server.script.util;

import com.telrator.cdms.services.parser.VariableSelectable;
import com.telrator.common.script.ScriptException;
import com.telrator.data.ArrayDataType;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptVariables;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public final class VariableIndexer {

	private VariableIndexer(){}

	public static Value getValue(VariableSelectable v, Request request, TransactionContext tcontext, ScriptVariables vars, boolean initializeNulls) {
		return getValue(v.getIndexes(), request, tcontext, vars, initializeNulls);
	}

	// A quick way to call this.
	public static Value getValue(List parts, Request request, TransactionContext tcontext, Value[] array, boolean initializeNulls) {
		return getValue(parts, request, tcontext, new ScriptVariables(array), initializeNulls);
	}

    public static Value getValue(List parts, Request request, TransactionContext tcontext, ScriptVariables vars, boolean initializeNulls) {

        // Example: with [dt, 2, 0, e] and e evaluating to 3, the walk starts at variable 2, takes
        // its element 0, then element 2 of that.
        ListIterator it = parts.listIterator(1); // the first part is the DataType
        Object ob = it.next();
        Value target = null;
        if(ob instanceof Integer) {
            Integer first = (Integer)ob;
            target = vars.getValue(first);
        } else {
            target = (Value)ob;
        	initializeNulls = false; // we can't initialize non-var variables
        }

        // walk the remaining indexes down into the value
        while(it.hasNext()) {

            // Before each step the current value is checked: without initializeNulls, a missing,
            // null or empty value throws; with it, a null value of base type 4098 is filled with a
            // new value array from its record type.
            if(!initializeNulls) {
                if(target==null || target.isNull() || target.getNumElements()==0) {
                    throw new ScriptException(1900013, "");
                }
            } else {
                if(target.isNull()) {
                    switch (target.getBaseType()){
                        case 4098:
                            target.setValues(((RecordDataType)target.getDataType()).createValueArray());
                            break;
                        case 4100:
                            ((ArrayDataType)target.getDataType()).createValue();
                            break;
                    }
                }
            }

        	Object o = it.next();
            if(o instanceof Integer) {
            	int i = (Integer)o;
                target=target.getValue(i);
                continue;
            }
            ValueExpression v = (ValueExpression)o;

            Value value=v.evaluate(request,vars,tcontext);
            // A null index value throws when initializeNulls is set; otherwise the walk ends with
            // a new value of the declared type from slot 0.
            if(value.isNull()) {
				if(initializeNulls) {
					throw new ScriptException(1900036, v.getSelectable().toString(), "");
				} else {
					DataType dt = (DataType)parts.get(0);
					return dt.createValue();
				}
            }
            if(value.getBaseType()!=265) {
				throw new ScriptException(1900038, value.toString(), "");
            }
            int i=(value.getInteger());
            // Example: with 4 elements, an index of 0 or 5 throws, while 4 becomes zero-based
            // element 3.
            if(i<1 || target.getNumElements()<i) {
				throw new ScriptException(1900037, Integer.toString(i), "");
            }
            i--; // 1-based not zero based
            target=target.getValue(i);
        }

        return target;
    }

    /**
     * Gets the root index.
     *
     * @param parts the parts
     *
     * @return the root index
     */
    public static int getRootIndex(List parts) {
    	// first slot is the datatype
		return (Integer)parts.get(1);
	}

    /**
     * Gets the num indexes.
     *
     * @param parts the parts
     *
     * @return the num indexes
     */
    public static int getNumIndexes(List parts) {
    	// first slot is the datatype
		return parts.size()-1;
	}

    /**
     * Builds the path for a top-level variable at slot i with no further steps, so getValue
     * returns the value at i directly.
     */
    @SuppressWarnings("rawtypes")
	public static List createIndex(DataType dt,int i) {
        List indexes = new ArrayList(2);
        indexes.add(dt);
        indexes.add(new Integer(i));

        return indexes;
    }

    /**
     * Stores a null type in slot 0; getValue reads that slot only after a null evaluated index,
     * which a two-entry path never has.
     */
    public static List createIndex(int i) {
		return createIndex(null, i);
	}

}
