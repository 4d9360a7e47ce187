package com.telrator.server.script.util;

import com.telrator.data.DataTypeFactory;
import com.telrator.data.coder.BinaryDataTypeCoder;

/**
 * Implementation of DataTypeCoder for Binary I/O that creates data types
 * through a {@link ScriptDataTypeFactory}.
 */
public class BinaryScriptDataTypeCoder extends BinaryDataTypeCoder
{
    protected static DataTypeFactory getDataTypeFactory()
    {
        // Each call builds a fresh ScriptDataTypeFactory; no factory is shared between callers.
        return new ScriptDataTypeFactory();
    }
}
