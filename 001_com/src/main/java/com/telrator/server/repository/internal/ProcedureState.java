/*
 * Holds the state of a procedure resource, adding a set of deleted children to the base resource
 * state. A shallow copy rebuilds the data type and strips its nested types, and every copy gets
 * its own set of deleted children.
 */
package com.telrator.server.repository.internal;

import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.XmlDataType;
import com.telrator.data.internal.MemorySizeInfo;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Internal class used to hold procedure resource attributes.
 */
@SuppressWarnings("unchecked")
public class ProcedureState extends ResourceState
{

	Set deletedChildren;

	public ProcedureState()
	{
		super();
	}

    @Override
    public int sizeof(IdentityHashMap isVisited) {
        int size = super.sizeof(isVisited);
        // A zero from the base estimate is returned as is, without adding this class's fields.
        if (size == 0)
            return 0;
        size += estimateAttrSize(deletedChildren, isVisited);
        size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");
        return size;
    }

	public ProcedureState(ProcedureState state, boolean shallow)
	{
		super(state, shallow);
		if(state.hasDataType() && shallow) {
			// Only shallow copies rebuild the data type from its name and the original; the nested
			// types are then cleared, so the copy does not hold the original's schema or element
			// types.
			setDataType(DataTypeFactory.createDataType(state.getDataType().getName(), state.getDataType()));
			switch (getDataType().getBaseType()) {
			    // xml type: drop the schema type
			    case 269:
			    	XmlDataType x = (XmlDataType)getDataType();
			        x.setSchemaDataType(null);
			        break;
			    // record-like types: drop the element types
			    case 4097:
			    case 4098:
			    case 4099:
			    	RecordDataType rdt = (RecordDataType)getDataType();
			    	for(RecordElement e: rdt.getElements()) {
			    		e.setDataType(null);
			    	}
				    break;
			}
		}

		if (state.deletedChildren != null) {
			// A new HashSet means adding to or removing from the copy's set leaves the source's
			// set unchanged.
			this.deletedChildren = new HashSet(state.deletedChildren);
		}
	}

    @Override
    public ResourceState cloneState(boolean shallow)
    {
		return new ProcedureState(this, shallow);
	}
}
