/*
 * Declares a Resource that behaves as a callable procedure or function: positional parameters, a
 * hook position, a function flag, a native-only flag, signature and proc data types as records,
 * and optional source code.
 */
package com.telrator.server.repository;

import com.telrator.data.RecordDataType;

import org.jetbrains.annotations.Nullable;

public interface Procedure extends Resource {

	public abstract Parameter getParameter(int position);

	public abstract int getNumParameters();

	public abstract int getNumParameters(Byte parameterDirection);

	public abstract void setNumParameters(int numParameters);

	public abstract void ensureNumParameters(int numParameters);

	public abstract boolean hasReturnParameter();

	public abstract short getHookPosition();

	public abstract void setHookPosition(short hookPosition);

	public abstract boolean isFunction();

	public abstract void setFunction(boolean func);

	public abstract RecordDataType getSignatureDataType();

	public abstract RecordDataType getProcDataType();

	public abstract void setProcDataType(final RecordDataType procType);

	/**
	 * Annotated nullable, so callers must handle a procedure without source code.
	 */
	@Nullable
	public abstract String getSourceCode();

	public void setNativeOnly( boolean nativeOnly );

	public boolean isNativeOnly();
}
