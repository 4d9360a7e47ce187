/*
 * Declares a procedure parameter as Metadata with a data type, byte-coded nullability and
 * direction, and a link back to its Procedure.
 */
package com.telrator.server.repository;

import com.telrator.data.DataType;

public interface Parameter extends Metadata {
	public void setName(String name);

	public DataType getDataType();

	public void setDataType(DataType type);

	public byte getNullable();

	public void setNullable(byte nullable);

	public byte getDirection();

	public void setDirection(byte direction);

	public Procedure getProcedure();
}
