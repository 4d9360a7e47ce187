/*
 * Describes one API column: data type, name, primary-key flag, a nullable flag as a byte,
 * annotation and optional attributes. The fields are public, so isPrimaryKey and attributes, which
 * have only getters, are set directly. Name starts empty and attributes start null.
 */
package com.telrator.server.api.core;

import com.telrator.common.api.AttributeList;
import com.telrator.data.DataType;

public class ApiColumn {
	
	public DataType dataType;
	
	public boolean isPrimaryKey;
	
	public String name = "";		// default value
	
	public byte nullable;
	
	public String annotation;
	
	public AttributeList attributes = null;		// default value.

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType _dataType) {
        dataType = _dataType;
    }

    public boolean isPrimaryKey() {
        return isPrimaryKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String _name) {
        name = _name;
    }

    public AttributeList getAttributes() {
        return attributes;
    }

	public byte getNullable() {
		return nullable;
	}

	public void setNullable(byte _nullable) {
		nullable = _nullable;
	}

	public void setAnnotation(String _annotation) {
		annotation = _annotation;
	}

	public String getAnnotation() {
		return annotation;
	}
}
