package com.telrator.cdms.function.numeric;

/**
 * Numeric-package variant of the operator FactorialFunction.
 *
 */
public class FactorialFunction extends com.telrator.cdms.function.operator.FactorialFunction
{
    /**
     * All behaviour is inherited from the operator-package FactorialFunction.
     */
    public FactorialFunction(int identifier)
    {
        super(identifier);
    }
}
