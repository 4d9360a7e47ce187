/*
 * Carries one parameter's name and data type, together with either an inline value or the id of a
 * separately held result, never both. ProceduralResult fills in the value for plain outputs and
 * the result id for tabular ones.
 */
package com.telrator.server.api.core.execute;

import com.telrator.data.DataType;
import com.telrator.data.Value;

public class ParameterValue {
    String name;
    DataType type;
    Value value;
    String resultId;
    
    public ParameterValue(String name, DataType type, Value value, String resultId) {
        // A null name is rejected; value and resultId may both be null, but setting both throws.
        if (name == null)
            throw new NullPointerException();
        if (value != null && resultId != null)
            throw new IllegalArgumentException("Only one of value and resultId may be set");
        this.name = name;
        this.type = type;
        this.value = value;
        this.resultId = resultId;
    }

    public String getName() {
        return name;
    }

    public DataType getType() {
        return type;
    }
    
    public Value getValue() {
        return value;
    }
    
    public String getResultId() {
        return resultId;
    }
}
