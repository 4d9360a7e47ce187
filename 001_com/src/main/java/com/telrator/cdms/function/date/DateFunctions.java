/*
 * Gathers the date function classes into one constant array that other code can read through this
 * interface, which declares nothing of its own beyond that array and what it inherits from
 * DateMetadata.
 */
package com.telrator.cdms.function.date;

/**
 * <p>Container class for date functions.</p>
 */
public interface DateFunctions extends DateMetadata {
	
	/**
	 * Holds class literals, not instances, so nothing is created here, and each listed class must
	 * exist for this interface to compile. As an interface field the array is implicitly public,
	 * static and final.
	 */
	static final Class[] functions = {
		AddMonthsFunction.class,
		AtTimeZoneFunction.class,
		CurrDateFunction.class,
		CurrTimeFunction.class,
		CurrTimestampFunction.class,
		DateAdd2Function.class,
		DateNameFunction.class,
		DatePartAliasFunction.class,
		DatePartFunction.class,
		DateTruncAliasFunction.class,
		DateTruncFunction.class,
		DayFunction.class,
		DayNameFunction.class,
		DaysBetweenFunction.class,
		DBTimezoneFunction.class,
		LastDayFunction.class,
		LocalTimeFunction.class,
		LocalTimestampFunction.class,
		MonthsBetweenFunction.class,
		MonthFunction.class,
		MonthNameFunction.class,
		NewTimeFunction.class,
		NextDayFunction.class,
		NowFunction.class,
		YearFunction.class,
		ExtractDayFunction.class,
		ExtractDowFunction.class,
		ExtractDoyFunction.class,
		ExtractEpochFunction.class,
		ExtractHourFunction.class,
		ExtractMicrosecondFunction.class,
		ExtractMillisecondFunction.class,
		ExtractMinuteFunction.class,
		ExtractQuarterFunction.class,
		ExtractSecondFunction.class,
		ExtractMonthFunction.class,
		ExtractWeekFunction.class,
		ExtractYearFunction.class,
		TimeOfDayFunction.class,
		TimeSliceFunction.class,
		TruncFunction.class,
    TZConvertorFunction.class,
    TZOffsetFunction.class,
    UtcTimestampFunction.class,
	};

}
