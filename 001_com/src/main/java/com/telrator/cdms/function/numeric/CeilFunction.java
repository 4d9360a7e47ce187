package com.telrator.cdms.function.numeric;

/**
 * Implements (CEIL is same as CEILING):
 * <ul>
 * <li>FUNCTION CEILING(n DECIMAL(p,s)) RETURNS DECIMAL(p,s)</li>
 * <li>FUNCTION CEILING(n DOUBLE) RETURNS DOUBLE</li>
 * <li>FUNCTION CEILING(n SINGLE) RETURNS SINGLE</li>
 * <li>FUNCTION CEILING(n INTEGER) RETURNS INTEGER</li>
 * </ul>
 *
 */
public class CeilFunction extends CeilingFunction
{
    /**
     * An alias for CEILING; all behaviour, including which types are handled, comes from
     * CeilingFunction.
     */
    public CeilFunction(int identifier)
    {
        super(identifier);
    }
}
