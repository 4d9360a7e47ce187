/*
 * Lists the date and time functions as space-separated entries: class name, SQL name, two counts,
 * result type and a last flag of "-" or "X". Where a class is shown, the arguments it reads agree
 * with the counts: CURRENT_DATE reads none (0 0), AT_TIME_ZONE two (2 2) and DATEADD three (3 3).
 */
package com.telrator.cdms.function.date;

/**
 * The metadata of the date and time functions, one entry per function class in the form that
 * FunctionConstants describes; their category is "Date".
 */
public interface DateMetadata {
  /**
   * The counts differ where arguments are optional: TIME_SLICE takes 2 to 4, TRUNC 1 to 2 and
   * UTC_TIMESTAMP 0 to 1. "X" appears only on entries whose minimum count is 0, yet DBTIMEZONE,
   * also 0 0, has "-". DATEADD gives $3 instead of a fixed type, and DateAdd2Function checks the
   * output value's base type to choose between a date and a timestamp.
   */
  String[] DATE_METADATA = {
      "AddMonthsFunction ADD_MONTHS 2 2 $1 -",
      "AtTimeZoneFunction AT_TIME_ZONE 2 2 TIMESTAMP -",
      "CurrDateFunction CURRENT_DATE 0 0 DATE X",
      "CurrTimeFunction CURRENT_TIME 0 0 TIME X",
      "CurrTimestampFunction CURRENT_TIMESTAMP 0 0 TIMESTAMP X",
      "DateAdd2Function DATEADD 3 3 $3 -",
      "DateNameFunction DATENAME 2 2 VARCHAR -",
      "DatePartAliasFunction DATEPART 2 2 BIGINT -",
      "DatePartFunction DATE_PART 2 2 BIGINT -",
      "DateTruncAliasFunction TRUNCATE_DATE 2 2 $2 -",
      "DateTruncFunction DATE_TRUNC 2 2 $2 -",
      "DayFunction DAY 1 1 INTEGER -",
      "DayNameFunction DAYNAME 1 1 VARCHAR -",
      "DaysBetweenFunction DAYS_BETWEEN 2 2 DECIMAL -",
      "DBTimezoneFunction DBTIMEZONE 0 0 VARCHAR -",
      "LastDayFunction LAST_DAY 1 1 $1 -",
      "LocalTimeFunction LOCALTIME 0 0 TIME X",
      "LocalTimestampFunction LOCALTIMESTAMP 0 0 TIMESTAMP X",
      "MonthsBetweenFunction MONTHS_BETWEEN 2 2 DECIMAL -",
      "MonthFunction MONTH 1 1 INTEGER -",
      "MonthNameFunction MONTHNAME 1 1 VARCHAR -",
      "NewTimeFunction NEW_TIME 3 3 TIMESTAMP -",
      "NextDayFunction NEXT_DAY 2 2 TIMESTAMP -",
      "NowFunction NOW 0 0 TIMESTAMP X",
      "YearFunction YEAR 1 1 INTEGER -",
      "ExtractDayFunction EXTRACT_DAY 1 1 INTEGER -",
      "ExtractDowFunction EXTRACT_DOW 1 1 INTEGER -",
      "ExtractDoyFunction EXTRACT_DOY 1 1 INTEGER -",
      "ExtractEpochFunction EXTRACT_EPOCH 1 1 BIGINT -",
      "ExtractHourFunction EXTRACT_HOUR 1 1 INTEGER -",
      "ExtractMicrosecondFunction EXTRACT_MICROSECOND 1 1 BIGINT -",
      "ExtractMillisecondFunction EXTRACT_MILLISECOND 1 1 INTEGER -",
      "ExtractMinuteFunction EXTRACT_MINUTE 1 1 INTEGER -",
      "ExtractQuarterFunction EXTRACT_QUARTER 1 1 BIGINT -",
      "ExtractSecondFunction EXTRACT_SECOND 1 1 DECIMAL -",
      "ExtractMonthFunction EXTRACT_MONTH 1 1 INTEGER -",
      "ExtractWeekFunction EXTRACT_WEEK 1 1 INTEGER -",
      "ExtractYearFunction EXTRACT_YEAR 1 1 INTEGER -",
      "TimeOfDayFunction TIMEOFDAY 0 0 VARCHAR X",
      "TimeSliceFunction TIME_SLICE 2 4 TIMESTAMP -",
      "TruncFunction TRUNC 1 2 $1 -",
      "TZConvertorFunction TZCONVERTOR 3 3 TIMESTAMP -",
      "TZOffsetFunction TZ_OFFSET 1 1 VARCHAR -",
      "UtcTimestampFunction UTC_TIMESTAMP 0 1 TIMESTAMP X"
  };
}
