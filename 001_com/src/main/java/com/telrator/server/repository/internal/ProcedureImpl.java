/*
 * Exposes a procedure resource whose parameters are the elements of a record data type held in the
 * resource state. Each parameter is a metadata object looked up through the connection by element
 * id, so parameter order is element order, and adding or removing parameters means resizing that
 * record type. Growing the list assigns fresh repository ids and writes new parameter objects to
 * the connection's resource cache. Shrinking deletes parameters from the end. The function marker
 * is a bit in the resource flags, and the hook position reuses the resource position.
 */
package com.telrator.server.repository.internal;

import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.internal.RecordElementImpl;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Implementation of a procedure metadata.
 */
@SuppressWarnings({"unchecked"})
public class ProcedureImpl extends ResourceImpl implements Procedure {

    /** Flag bit marking the procedure as a function. */
	public static final int FUNCTION_FLAG = 65536;

	/**
	 * Constructor.
	 */
	public ProcedureImpl(RepositoryConnectionImpl conn, ResourceState state)
	{
		// A state without a data type gets a fresh procedure type named after the resource, which
		// getProcDataType and every parameter method then cast to RecordDataType.
		super(conn, state);
		if (!state.hasDataType()) {
			// initialize the data type
			state.setDataType(DataTypeFactory.createProcedureDataType(this.getName()));
		}
	}

	@Override
    public void setName(String name) {
		super.setName(name);
		// Keeps the procedure data type's name matching the resource name.
		getProcDataType().setName(name);
	}

	/**
	 * @see Procedure#getParameter(int)
	 */
	@Override
    public Parameter getParameter(int position)
	{
		checkDeletedOrClosed();
		// The position indexes the record elements, and the element's id is then used to fetch or
		// build the parameter metadata through the connection.
		RecordElement element = getProcDataType().getElement(position);
		return (Parameter) connection.getMetadataInternal(this, element.getId(), true);
	}

	/**
	 * @see Procedure#getNumParameters()
	 */
	@Override
    public int getNumParameters()
	{
		checkDeletedOrClosed();
		return getProcDataType().getNumElements();
	}

	/**
	 * @see Procedure#getNumParameters(Byte)
	 */
	@Override
    public int getNumParameters(Byte parameterDirection)
	{
		// A null direction means no filter, so every parameter is counted.
		if (parameterDirection == null) return getNumParameters();
		checkDeletedOrClosed();

		int result = 0;
		int parameterCount = getNumParameters();

		for (int i=0; i<parameterCount; i++) {
		  // Directions are compared as bit masks, and a parameter counts when it shares any bit
		  // with the request; for example, a request of 0x03 counts a parameter whose direction is
		  // 0x02.
		  if ((parameterDirection.byteValue() & getParameter(i).getDirection()) != 0) {
		    result++;
		  }
		}

		return result;
	}

	/**
	 * @see Procedure#setNumParameters(int)
	 */
	@Override
    public void setNumParameters(int numParameters)
	{
		checkDeletedOrClosed();
		checkReadOnly();

		RecordDataType procType = getProcDataType();
		int numElements = procType.getNumElements();
		// Returning before setDirty means an unchanged count never marks the procedure dirty.
		if (numElements == numParameters) return;

		setDirty();

		// The type and count are fetched again after setDirty, so the following changes go to
		// whatever data type the state holds at that point.
		procType    = getProcDataType();
		numElements = procType.getNumElements();
		if (numParameters > numElements) {
			procType.setNumElements(numParameters);
			// Each new element gets a repository-generated id and a ParameterImpl flagged as new,
			// which is written to the resource cache so later lookups by that id find it.
			for (int i=numElements; i<numParameters; i++) {
				RecordElementImpl element = (RecordElementImpl) procType.getElement(i);
				int id = connection.repository.generateId();
				element.setId(id);

				ParameterImpl pmi = new ParameterImpl(connection, this, element, true);
				connection.resourceCache.write(pmi);
			}
		}
		else {
			// Parameters are deleted from the end backwards; going from 5 to 3 deletes positions 4
			// and then 3.
			for (int i=numElements; i>numParameters; i--) {
				Parameter p = getParameter(i - 1);
				if (p != null) p.delete();
			}
		}
	}

	/**
	 * @see Procedure#ensureNumParameters(int)
	 */
	@Override
    public void ensureNumParameters(int numParameters)
	{
		checkDeletedOrClosed();
		checkReadOnly();

		// Only ever grows the list; a larger current count is left alone.
		if (getNumParameters() < numParameters) {
			setNumParameters(numParameters);
		}
	}

	/**
	 * @see Procedure#hasReturnParameter()
	 */
	@Override
    public boolean hasReturnParameter()
	{
		checkDeletedOrClosed();
		return hasReturnParameterInternal();
	}

	/**
	 * Returns true if this procedure has an explicit RETURN value parameter.
	 */
	boolean hasReturnParameterInternal()
	{
		// Reads the state directly without the deleted-or-closed check, so internal callers can
		// use it; it stops at the first matching element.
		RecordDataType procType = (RecordDataType) state.getDataType();
		int numElements = procType.getNumElements();
		for (int i=0; i<numElements; i++) {
			// 8 is the return parameter direction
			if (procType.getElementDirection(i) == 8) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @see Procedure#getHookPosition()
	 */
    @Override
    public short getHookPosition()
    {
    	return getPosition();
    }

	/**
	 * @see Procedure#setHookPosition(short)
	 */
    @Override
    public void setHookPosition(short hookPosition)
    {
    	setPosition(hookPosition);
    }

	/**
	 * @see Procedure#isFunction()
	 */
    @Override
    public boolean isFunction()
    {
    	// FUNCTION_FLAG is bit 16 (1 << 16), so other flag bits do not affect the result.
    	return (getFlags() & FUNCTION_FLAG) != 0;
    }

	/**
	 * @see Procedure#setFunction(boolean)
	 */
    @Override
    public void setFunction(boolean func)
    {
    	int oldFlags = getFlags();
    	int newFlags;
    	if (func) {
    		newFlags = oldFlags | FUNCTION_FLAG;
    	}
    	else {
    		newFlags = oldFlags & ~FUNCTION_FLAG;
    	}
    	// setFlags is called only when the bit actually changes.
    	if (newFlags != oldFlags) setFlags(newFlags);
     }

	/**
	 * @see MetadataImpl#getChildrenInternal(boolean)
	 */
    @Override
    public List getChildrenInternal(boolean decorate)
	{
		List children = new ArrayList();
		RecordElement[] elements = getProcDataType().getElements();
		for (int i=0; i<elements.length; i++) {
			// Children come back in element order, one metadata per element, looked up by element
			// id.
			children.add(connection.getMetadataInternal(this, elements[i].getId(), decorate));
		}
		return children;
	}

	/**
	 * @see ResourceImpl#deleteChildrenInternal()
	 */
    @Override
    protected void deleteChildrenInternal()
	{
		RecordElement[] elements = getProcDataType().getElements();
		for (int i=0; i<elements.length; i++) {
			// Each parameter is fetched with decoration and deleted through its own delete method.
			connection.getMetadataInternal(this, elements[i].getId(), true).delete();
		}
	}

	/**
	 * @see Procedure#getSignatureDataType()
	 */
	@Override
    public RecordDataType getSignatureDataType()
	{
		return getProcDataType();
    }

	/**
	 * @see Procedure#getProcDataType()
	 */
	@Override
    public RecordDataType getProcDataType() {
		checkDeletedOrClosed();
		return  (RecordDataType) super.getDataType();
	}

	/**
	 * @see Procedure#setProcDataType(RecordDataType)
	 */
	@Override
    public void setProcDataType(RecordDataType procType) {
		// generate ids for the elements of the record type
		if (procType != null) {
			final int ilen = procType.getNumElements();
			for (int i = 0; i < ilen; ++i) {
				// An element id of -1 marks an element without an id, and it gets a fresh
				// repository id before the type is stored. A null type skips this and is passed
				// through unchanged.
				if (procType.getElementId(i) == -1) {
					procType.setElementId(i, connection.repository.generateId());
				}
			}
		}

		setDataType(procType);
	}

	/**
	 * @see Procedure#getChild(String, short, boolean)
	 */
	@Override
    public Metadata getChild(String name, short type, boolean caseSensitive)
	{
		checkDeletedOrClosed();
		// 7 is the parameter metadata type
		if (type == 7) {
			RecordDataType procType = getProcDataType();
			RecordElement element = null;
			element = procType.getElement(name, caseSensitive);
			if (element != null) {
				// Only a name match in the procedure's record type yields a child; any other type,
				// or no match, gives null.
				return connection.getMetadataInternal(this, element.getId(), true);
			}
		}
		return null;
	}

	/**
	 * Returns the Parameter metadata with the given id, or null.
	 * @see ResourceImpl#getMetadataInternal(int)
	 */
    @Override
    public MetadataImpl getMetadataInternal(int id)
	{
		RecordDataType procType = getProcDataType();
		int numElements = procType.getNumElements();
		for (int i=0; i<numElements; i++) {
			RecordElement element = procType.getElement(i);
			if (element.getId() == id) {
				// Builds a new ParameterImpl, not flagged as new, around the existing element on
				// each call; ids are compared one element at a time.
				return new ParameterImpl(connection, this, (RecordElementImpl) element, false);
			}
		}
		return null;
	}

	/**
	 * @see Procedure#getSourceCode()
	 */
	@Override
    public @Nullable String getSourceCode()
	{
		return null;
	}

	@Override
    public boolean isNativeOnly() { return false; }

	@Override
    public void setNativeOnly(boolean nativeOnly) {}

}
