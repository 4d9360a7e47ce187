package com.telrator.cdms.function.hive;

/**
 * Implement HQL regex function- otherwise known as 
 * 
 *  matcher = pattern.matcher("foobar");
 *  matcher.find();
 * 
 * This implementation uses Java's regex.
 *
 */
public class RlikeFunction extends RegexpFunction 
{
    /**
     * Inherits all matching from RegexpFunction, including the cached compiled pattern.
     */
    public RlikeFunction(int identifier)
    {
        super(identifier);
    }
}
