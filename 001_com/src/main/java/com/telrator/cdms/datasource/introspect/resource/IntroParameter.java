/*
 * Describes one procedure parameter: IntroField's name, type and nullable flag, plus a byte
 * direction and a setter that replaces the name.
 */
package com.telrator.cdms.datasource.introspect.resource;

import com.telrator.data.DataType;

public class IntroParameter extends IntroField {

	protected byte direction;

	public IntroParameter(String paramName, DataType paramDt, byte paramDir,byte nullable) {
		super(paramName, paramDt, nullable);
		this.direction = paramDir;
	}

	public byte getDirection() {
		return direction;
	}
	
	public void setName(String name) {
		this.name = name;
	}
}
