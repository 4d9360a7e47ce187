/*
 * Converts between repository column data types and odata4j Edm simple types in both directions.
 * toDataType looks the Edm type up in a fixed map filled in the static block; toEdmType instead
 * switches on the base type code of primitive types and sizes integers by their declared range.
 * The two directions are not inverses: DATETIME and DATETIMEOFFSET both become TIMESTAMP, GUID and
 * STRING both become VARCHAR, and toEdmType never yields GUID, DATETIMEOFFSET or TIME.
 */
package com.telrator.server.odata;

import com.telrator.data.DataType;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.types.JdbcDataTypes;

import java.util.HashMap;
import java.util.Map;

import org.odata4j.edm.EdmSimpleType;
import org.odata4j.edm.EdmType;

/**
 * JDBC data type <-> EdmType
 */
public class ODTypeConverter {

    /**
     * Filled once in the static block below and only read afterwards.
     */
    private static Map<EdmType,DataType> edmTypeMap = new HashMap<EdmType,DataType>();

    static {
        edmTypeMap.put(EdmSimpleType.BINARY, JdbcDataTypes.BINARY);
        edmTypeMap.put(EdmSimpleType.BOOLEAN, JdbcDataTypes.BOOLEAN);
        edmTypeMap.put(EdmSimpleType.BYTE, JdbcDataTypes.TINYINT);
        edmTypeMap.put(EdmSimpleType.DATETIME, JdbcDataTypes.TIMESTAMP);
        edmTypeMap.put(EdmSimpleType.DATETIMEOFFSET, JdbcDataTypes.TIMESTAMP);
        edmTypeMap.put(EdmSimpleType.DECIMAL, JdbcDataTypes.DECIMAL);
        edmTypeMap.put(EdmSimpleType.DOUBLE, JdbcDataTypes.DOUBLE);
        edmTypeMap.put(EdmSimpleType.GUID, JdbcDataTypes.VARCHAR);
        edmTypeMap.put(EdmSimpleType.INT16, JdbcDataTypes.SMALLINT);
        edmTypeMap.put(EdmSimpleType.INT32, JdbcDataTypes.INTEGER);
        edmTypeMap.put(EdmSimpleType.INT64, JdbcDataTypes.BIGINT);
        edmTypeMap.put(EdmSimpleType.STRING, JdbcDataTypes.VARCHAR);
        edmTypeMap.put(EdmSimpleType.TIME, JdbcDataTypes.TIME);
    }

    /**
     * Types missing from the map fall back to VARCHAR.
     */
    public static DataType toDataType(final EdmType edmType) {
        DataType dataType = edmTypeMap.get(edmType);
        if (dataType == null) {
            dataType = JdbcDataTypes.VARCHAR;
        }
        return dataType;
    }

    /**
     * Used by ODMetadata for declared table columns and by ODProducer for result columns.
     */
    public static EdmType toEdmType(final DataType type) {

        // non-primitive types map to string
        if (!(type instanceof PrimitiveDataType)) {
            return EdmSimpleType.STRING;
        }
        else {
            PrimitiveDataType pdt = (PrimitiveDataType) type;

            // map by base type code; integers get the smallest type that fits their range
            switch (type.getBaseType()) {
                case 257:
                case 258:
                    return EdmSimpleType.BINARY;
                case 259:
                    return EdmSimpleType.BOOLEAN;
                case 260:
                case 267:
                case 269:
                    return EdmSimpleType.STRING;
                case 261:
                case 262:
                case 268:
                    return EdmSimpleType.DATETIME;
                case 263:
                    return EdmSimpleType.DECIMAL;
                case 264:
                    return EdmSimpleType.DOUBLE;
                // Example: a range of 0 to 255 fails the BYTE test because 255 > 127 but passes
                // the INT16 test, giving INT16; a range of -128 to 127 gives BYTE.
                case 265:
                    if (pdt.getMinIntegerValue() >= -128 && pdt.getMaxIntegerValue() <= 127)
                        return EdmSimpleType.BYTE;
                    if (pdt.getMinIntegerValue() >= -32768 && pdt.getMaxIntegerValue() <= 32767)
                        return EdmSimpleType.INT16;
                    // The bounds are those of a Java int; any wider range becomes INT64.
                    if (pdt.getMinIntegerValue() >= -2147483648 && pdt.getMaxIntegerValue() <= 2147483647)
                        return EdmSimpleType.INT32;
                    return EdmSimpleType.INT64;
                case 271:
                case 272:
                    return EdmSimpleType.STRING;
                // Every code not listed falls through to STRING, the same result as codes 260,
                // 267, 269, 271 and 272 above.
                default:
                    return EdmSimpleType.STRING;
            }
        }
    }

}
