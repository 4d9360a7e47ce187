/*
 * Extends the forwarding decorator to the Procedure interface: every Procedure call is sent
 * unchanged to the wrapped object, so subclasses such as NativeFunction can add behavior on top of
 * its parameters and proc data type.
 */
package com.telrator.server.repository;

import com.telrator.data.RecordDataType;

import org.jetbrains.annotations.Nullable;

public class ProcedureDecorator extends ResourceDecorator implements Procedure {
	public ProcedureDecorator(final Metadata metadata) {
		super(metadata);
	}

	@SuppressWarnings("WeakerAccess")
	protected Procedure getProcedure() {
		return (Procedure) metadata;
	}

	public Parameter getParameter(final int position) {
		return getProcedure().getParameter(position);
	}

	public int getNumParameters() {
		return getProcedure().getNumParameters();
	}

	public int getNumParameters(final Byte parameterDirection) {
		return getProcedure().getNumParameters(parameterDirection);
	}

	public void setNumParameters(final int numParameters) {
		getProcedure().setNumParameters(numParameters);
	}

	public void ensureNumParameters(final int numParameters) {
		getProcedure().ensureNumParameters(numParameters);
	}

	public boolean hasReturnParameter() {
		return getProcedure().hasReturnParameter();
	}

	public short getHookPosition() {
		return getProcedure().getHookPosition();
	}

	public void setHookPosition(final short hookPosition) {
		getProcedure().setHookPosition(hookPosition);
	}

	public boolean isFunction() {
		return getProcedure().isFunction();
	}

	public void setFunction(final boolean func) {
		getProcedure().setFunction(func);
	}

	public RecordDataType getSignatureDataType() {
		return getProcedure().getSignatureDataType();
	}

	public RecordDataType getProcDataType() {
		return getProcedure().getProcDataType();
	}

	public void setProcDataType(final RecordDataType procType) {
		getProcedure().setProcDataType(procType);
	}

	/**
	 * The nullable annotation is repeated so callers of the decorator see the same contract as the
	 * wrapped procedure.
	 */
	@Nullable
	public String getSourceCode() {
		return getProcedure().getSourceCode();
	}

	public boolean isNativeOnly() {
		return getProcedure().isNativeOnly();
	}

	public void setNativeOnly(boolean nativeOnly) {
		getProcedure().setNativeOnly(nativeOnly);
	}
}
