/*
 * Holds one shared array of sixteen Hive-specific function classes. The entries are Class objects,
 * not instances. Interface fields are implicitly public static final, but the array's elements can
 * still be reassigned.
 */
package com.telrator.cdms.function.hive;

/**
 * Push only functions specific to Hive.
 */
public interface HivePushOnlyFunctions {
    /**
     * The array holds raw Class objects, which is why the rawtypes warning is suppressed.
     */
    @SuppressWarnings("rawtypes")
    public static final Class[] functions = {
        ReverseFunction.class,
        ParseUrlFunction.class,
        IfFunction.class,
        RegExpReplaceFunction.class,
        DateDiffFunction.class,
        FromUnixTimeFunction.class,
        UnixTimestampFunction.class,
        DateAddFunction.class,
        DateSubFunction.class,
        RegExpExtractFunction.class,
        GetJsonObjectFunction.class,
        FindInSetFunction.class,
        PercentileFunction.class,
        PercentileApproxFunction.class,
        RegexpFunction.class,
        RlikeFunction.class

    };
}
