/*
 * Represents an introspected tree resource: an IntroResource that also holds a single data type,
 * which stays null until setDataType is called.
 */
package com.telrator.cdms.datasource.introspect.resource;

import com.telrator.common.api.Attribute;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;

import java.util.Map;

public class IntroTree extends IntroResource {
    private DataType dataType;

    public IntroTree(final Path path, final short type, final short subtype, final Map<String, Attribute> attributes) {
        super(path, type, subtype, attributes);
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }
}
