/*
 * Holds the description of one procedure parameter: its name, data type, direction code, whether
 * it may be null and its attribute list. The constructor stores each field as given, with no null
 * checks, and the class offers only getters.
 */
package com.telrator.server.api.core.execute;

import com.telrator.common.api.AttributeList;
import com.telrator.data.DataType;

public class ParameterMetadata {
    String name;
    DataType type;
    int direction;
    boolean isNullable;
    AttributeList attributes;
    
    public ParameterMetadata(String name, DataType type, int direction, boolean nullable, AttributeList attributes) {
        this.name = name;
        this.type = type;
        this.direction = direction;
        this.isNullable = nullable;
        this.attributes = attributes;
    }
    
    public String getName() {
        return name;
    }

    public DataType getType() {
        return type;
    }
    
    public int getDirection() {
        return direction;
    }
    
    public boolean isNullable() {
        return isNullable;
    }

    public AttributeList getAttributes() {
        return attributes;
    }
    

}
