/*
 * Holds the decoded from and to column records that RelationshipImpl caches, on top of the base
 * resource state. The copy constructor either shares those records or rebuilds them, and reset
 * drops them so the next read decodes again from the stored attributes.
 */
package com.telrator.server.repository.internal;

import com.telrator.data.RecordDataType;
import com.telrator.data.internal.MemorySizeInfo;
import com.telrator.data.internal.RecordDataTypeImpl;

import java.util.IdentityHashMap;

public class RelationshipState extends ResourceState {

	protected RecordDataType fromColumns;
	protected RecordDataType toColumns;

	/**
	 * When the superclass returns 0 this returns 0 too, without adding this class's fields.
	 */
	@Override
	public int sizeof(IdentityHashMap isVisited) {
		int size = super.sizeof(isVisited);
		if (size == 0)
			return 0;
		// Counts the two reference slots for fromColumns and toColumns, not the records they point
		// to.
		size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");
		size += MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize");
		return size;
	}

	public RelationshipState( ) {
	}
	/**
	 * A shallow copy shares the record objects with anotherState; a deep copy builds new
	 * RecordDataTypeImpl instances from each record's name and id.
	 */
	public RelationshipState( final RelationshipState anotherState, final boolean shallow ) {
		super( anotherState, shallow );
		if ( shallow ) {
			this.fromColumns = anotherState.fromColumns;
			this.toColumns = anotherState.toColumns;

		} else {
			// make deep copies
			if (anotherState.fromColumns != null)
				this.fromColumns = new RecordDataTypeImpl(anotherState.fromColumns.getName(), anotherState.fromColumns, anotherState.fromColumns.getId());
			// Null records stay null in the copy, since only non-null ones are copied.
			if (anotherState.toColumns != null)
				this.toColumns = new RecordDataTypeImpl(anotherState.toColumns.getName(), anotherState.toColumns, anotherState.toColumns.getId());
		}
	}

	@Override
	public ResourceState cloneState( final boolean shallow ) {
		return new RelationshipState( this, shallow );
	}

	/**
	 * Clearing the cached records makes the next column getter decode them again from the
	 * attribute bytes.
	 */
	@Override
	public void reset() {
		super.reset();
		this.fromColumns = null;
		this.toColumns = null;
	}
}
