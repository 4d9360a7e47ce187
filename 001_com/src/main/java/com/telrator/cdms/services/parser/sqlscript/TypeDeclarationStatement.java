/*
 * Holds a parsed type declaration as two values fixed at construction, the declared name and its
 * DataType, which plain getters read back.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.data.DataType;

/**
 * DECLARE [PUBLIC] TYPE name type.
 */
public class TypeDeclarationStatement extends DeclarationStatement {

    private final String name;
    private final DataType dataType;

    public TypeDeclarationStatement(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }
}
