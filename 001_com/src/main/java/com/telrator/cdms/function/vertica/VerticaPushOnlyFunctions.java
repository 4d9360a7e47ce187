/*
 * Holds one constant array of classes and nothing else. All entries are named without imports, so
 * each one lives in this package. The classes shown alongside, such as ToHexFunction,
 * VRoundFunction and WeekFunction, build from a single int identifier and extend AbstractFunction
 * or PushOnlyFunction.
 */
package com.telrator.cdms.function.vertica;

/**
 * A field declared in an interface is implicitly public, static and final, so every class that
 * implements or names this interface reads the same array.
 */
public interface VerticaPushOnlyFunctions {

    /**
     * The element type is raw Class, so the compiler does not restrict the entries to any one base
     * type; the blank lines group entries within the list but do not change it.
     */
    @SuppressWarnings("unchecked")
    public static final Class functions[] = {
        EMAFunction.class,
        RegrAvgxFunction.class,
        RegrAvgyFunction.class,
        RegrCountFunction.class,
        RegrInterceptFunction.class,
        RegrR2Function.class,
        RegrSlopeFunction.class,
        RegrSxxFunction.class,
        RegrSxyFunction.class,
        RegrSyyFunction.class,
        SumFloatFunction.class,
        ToBitstringFunction.class,
        ToHexFunction.class,
        DayOfWeekISOFunction.class,
        WeekFunction.class,
        WeekISOFunction.class,
        YearISOFunction.class,

        ClockTimestampFunction.class,
        StmtTimestampFunction.class,
        TransTimestampFunction.class,

        TimestampTruncFunction.class,
        TimestampRoundFunction.class,
        VRoundFunction.class,
        TimestampDiffFunction.class,
        TimestampAddFunction.class,

        SysDateFunction.class,
        QuarterFunction.class,
        MicrosecondFunction.class,
        MidnightSecondsFunction.class,
        JulianDayFunction.class,
        DaysFunction.class,
        IsFiniteFunction.class,
        GetUTCDateFunction.class,
        DayOfWeekFunction.class,
        DayOfMonthFunction.class,
        DayOfYearFunction.class,

        BitLengthFunction.class,
        BitCountFunction.class,
        BitStringToBinaryFunction.class,
        HexToBinaryFunction.class,
        InetAtoNFunction.class,
        InetNtoAFunction.class,
        IsUtf8Function.class,
        MD5Function.class,
        OctetLengthFunction.class,
        OverlayBFunction.class,
        QuoteIdentFunction.class,
        QuoteLiteralFunction.class,
        SplitPartFunction.class,
        V6AtoNFunction.class,
        V6NtoAFunction.class,
        V6SubnetAFunction.class,
        V6SubnetNFunction.class,
        V6TypeFunction.class,

        GreatestFunction.class,
        LeastFunction.class,

        RightFunction.class,
        LeftFunction.class,

        HourFunction.class,
        MinuteFunction.class,
        SecondFunction.class,

        BitAndFunction.class,
        BitOrFunction.class,
        BitXorFunction.class,

        ConditionalChangeEventFunction.class,
        ConditionalTrueEventFunction.class
    };
}
