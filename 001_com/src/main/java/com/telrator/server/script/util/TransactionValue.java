/*
 * Script value that holds a reference to a transaction context; having no context is its null
 * state, which toString prints as [NULL].
 */
package com.telrator.server.script.util;

import com.telrator.data.Value;
import com.telrator.data.internal.AbstractValue;
import com.telrator.server.request.TransactionContext;

public class TransactionValue extends AbstractValue {

	protected TransactionContext tcontext;

	public TransactionValue(ScriptDataType dataType) {
		super(dataType);
	}

	public TransactionContext getTransactionContext() {
		return tcontext;
	}

	public void setTransactionContext(TransactionContext tcontext) {
		this.tcontext = tcontext;
	}

	public String toString() {
		if(tcontext==null){
           return "[NULL]";
		}
        return tcontext.toString();
	}

	public void copyFrom(Value value) {
		// Only another TransactionValue's context is taken, by sharing the same reference; any
		// other kind of value leaves this one null.
		if(value instanceof TransactionValue){
           tcontext=((TransactionValue)value).getTransactionContext();
		} else {
		   tcontext=null;
		}
	}

	@Override
	public boolean isNull() {
        return tcontext==null;
	}

	@Override
	public void setNull() {
        tcontext=null;
	}

	@Override
	public int fastHash() {
        return tcontext.hashCode();
	}

}
