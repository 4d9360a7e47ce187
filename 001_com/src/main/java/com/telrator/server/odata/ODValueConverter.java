/*
 * Converts a repository Value into the plain Java object used for OData output. Null values become
 * null. Primitive values are dispatched on their base-type code to the matching accessor. Anything
 * not matched there, including every non-primitive value, falls back to its string form.
 */
package com.telrator.server.odata;

import com.telrator.data.PrimitiveDataType;
import com.telrator.data.Value;
import com.telrator.data.internal.DateTimeValue;

public class ODValueConverter {

    public static Object toODValue(Value value) {
        if (value.isNull())
            return null;
        
        if (value.getDataType() instanceof PrimitiveDataType) {
            PrimitiveDataType pdt = (PrimitiveDataType)value.getDataType();
            // The base-type code picks the accessor, and several codes share one branch; codes not
            // listed here reach the default and are rendered with toString.
            switch (pdt.getBaseType()) {
                case 257: case 258: return value.getByteArray();
                case 259 : return value.getBoolean();
                case 260: case 267: case 269: return value.toString();
                case 261: case 262: case 268: return DateTimeValue.fromDate(value.getDate());
                case 263 : return value.getBigDecimal();
                case 264 : return value.getDouble();
                case 265 :
                    // Integer: use the narrowest Java type that covers the declared range.
                    if (pdt.getMinIntegerValue() >= Byte.MIN_VALUE && pdt.getMaxIntegerValue() <= Byte.MAX_VALUE) {
                        return value.getByte();
                    } else if (pdt.getMinIntegerValue() >= Short.MIN_VALUE && pdt.getMaxIntegerValue() <= Short.MAX_VALUE) {
                        return value.getShort();
                    } else if (pdt.getMinIntegerValue() >= Integer.MIN_VALUE && pdt.getMaxIntegerValue() <= Integer.MAX_VALUE) {
                        return value.getInteger();
                    } else {
                        return value.getLong();
                    }
                case 271: case 272: return value.toString();
                default:
                    return value.toString();
            }
        }   
        
        return value.toString(); // Non-primitive values
    }

}
