/*
 * Base for named, typed introspected fields such as columns and parameters. It holds the interned
 * name, the data type and a byte nullable flag, and subclasses read and write these protected
 * fields directly.
 */
package com.telrator.cdms.datasource.introspect.resource;

import com.telrator.common.Intern;
import com.telrator.data.DataType;

public abstract class IntroField {
    protected String name;
    protected byte nullable;
    protected DataType dataType;

    public IntroField(String name, DataType dataType, byte nullable) {
        this.name = Intern.intern(name);
        this.dataType = dataType;
        this.nullable = nullable;
    }

    public DataType getDataType() {
        return dataType;
    }

    public String getName() {
        return name;
    }

    public byte getNullable() {
        return nullable;
    }

}
