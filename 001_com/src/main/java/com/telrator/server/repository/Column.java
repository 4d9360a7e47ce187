/*
 * Describes a column metadata entry: its data type, nullability flag, default value and name, plus
 * the table that owns it. The setters change the entry in place.
 */
package com.telrator.server.repository;

import com.telrator.data.DataType;

public interface Column extends Metadata {

    public abstract DataType getDataType();
    public abstract void setDataType(DataType dataType);

    public abstract byte getNullable();
    public abstract void setNullable(byte nullable);

    public abstract Table getTable();

    public abstract String getDefaultValue();
    public abstract void setDefaultValue(String value);
    
    public abstract void setName(String name);

}
