/*
 * Extends the forwarding decorator to the Parameter interface, sending data type, nullability,
 * direction and owning procedure calls to the wrapped object.
 */
package com.telrator.server.repository;

import com.telrator.data.DataType;

public class ParameterDecorator extends MetadataDecorator implements Parameter {
	public ParameterDecorator(final Metadata metadata) {
		super(metadata);
	}

	protected Parameter getParameter() {
		// The wrapped metadata must implement Parameter; otherwise each Parameter call here throws
		// ClassCastException.
		return (Parameter) metadata;
	}

	public DataType getDataType() {
		return getParameter().getDataType();
	}

	public void setDataType(final DataType dataType) {
		getParameter().setDataType(dataType);
	}

	public byte getNullable() {
		return getParameter().getNullable();
	}

	public void setNullable(final byte nullable) {
		getParameter().setNullable(nullable);
	}

	public byte getDirection() {
		return getParameter().getDirection();
	}

	public void setDirection(final byte direction) {
		getParameter().setDirection(direction);
	}

	public Procedure getProcedure() {
		return getParameter().getProcedure();
	}
}
