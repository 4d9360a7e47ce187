/*
 * Lists the built-in operator function classes in one array for lookup, and also inherits the
 * members of OperatorMetadata.
 */
package com.telrator.cdms.function.operator;

import com.telrator.cdms.function.numeric.PowerFunction;

/**
 * Interface of all built-in operator functions.
 */
public interface OperatorFunctions extends OperatorMetadata {

    /**
     * Nine classes, with PowerFunction imported from the numeric package rather than named in
     * full.
     */
    public static Class[] functions = {
            com.telrator.cdms.function.operator.ConcatOpFunction.class,
            com.telrator.cdms.function.operator.DivideFunction.class,
            com.telrator.cdms.function.operator.FactorialFunction.class,
            com.telrator.cdms.function.operator.MinusFunction.class,
            com.telrator.cdms.function.operator.ModuloFunction.class,
            com.telrator.cdms.function.operator.MultipleFunction.class,
            com.telrator.cdms.function.operator.NegateFunction.class,
            com.telrator.cdms.function.operator.PlusFunction.class,
            PowerFunction.class
    };

}
