/*
 * Groups the conditional function classes in one array, alongside what it inherits from
 * ConditionalMetadata.
 */
package com.telrator.cdms.function.conditional;

public interface ConditionalFunctions extends ConditionalMetadata {

    static public final Class[] functions = new Class[] {
        CoalesceFunction.class,
        DecodeFunction.class,
        IfNullFunction.class,
        IsNullFunction.class,
        NullIfFunction.class,
        NvlFunction.class,
        Nvl2Function.class,
        IsNumericFunction.class
    };
}
