/*
 * Holds one parameter of an API signature: its data type, name, direction and nullable flag as
 * bytes, attribute list and annotation. Each has a plain getter and setter with no checks, so any
 * value, including null, is kept as given.
 */
package com.telrator.server.api.core;

import com.telrator.common.api.AttributeList;
import com.telrator.data.DataType;

public class ApiParameter {

	private DataType datatype;
	private String name;
	private byte direction; 
	private byte nullable; 
	private AttributeList attributes;
	private String annotation;

	public DataType getDatatype() {
		return datatype;
	}

	public void setDatatype(DataType datatype) {
		this.datatype = datatype;
	}

	public byte getDirection() {
		return direction;
	}

	public void setDirection(byte direction) {
		this.direction = direction;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte getNullable() {
		return nullable;
	}

	public void setNullable(byte nullable) {
		this.nullable = nullable;
	}

	public AttributeList getAttributes() {
		return attributes;
	}

	public void setAttributes(AttributeList attributes) {
		this.attributes = attributes;
	}

	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

}
