package com.telrator.cdms.function;

import com.telrator.cdms.function.aggregate.AggregateMetadata;
import com.telrator.cdms.function.analytic.AnalyticMetadata;
import com.telrator.cdms.function.array.ArrayMetadata;
import com.telrator.cdms.function.binary.BinaryMetadata;
import com.telrator.cdms.function.character.CharacterMetadata;
import com.telrator.cdms.function.conditional.ConditionalMetadata;
import com.telrator.cdms.function.convert.ConvertMetadata;
import com.telrator.cdms.function.date.DateMetadata;
import com.telrator.cdms.function.json.JsonMetadata;
import com.telrator.cdms.function.numeric.NumericMetadata;
import com.telrator.cdms.function.operator.OperatorMetadata;
import com.telrator.cdms.function.phonetic.PhoneticMetadata;
import com.telrator.cdms.function.timeseriesaggregate.TimeseriesAggregateMetadata;
import com.telrator.cdms.function.xml.XmlMetadata;

/**
 * The built-in functions. Each category lists one entry per function class, as
 * "Class NAME min max output flags [category]":
 * <ul>
 * <li>min and max are the argument counts accepted, max -1 for any number;</li>
 * <li>output is a JdbcDataTypes field name, or $k for the type of argument k, $N for the widest
 * numeric argument, $M as $N unless an argument is a date or time (then that argument's type),
 * $C for the first argument not of the null type, $D for the first result of a DECODE;</li>
 * <li>flags ("-" for none): O analytic ORDER BY required, W WITHIN GROUP required, K KEEP
 * supported, G IGNORE NULLS supported, X not deterministic, P no standard null semantics (a
 * null argument need not give a null result).</li>
 * </ul>
 */
public interface FunctionConstants {
  String[] ALL_CATAGORIES = {"Aggregate", "Analytic", "Array", "Binary", "Character", "Conditional",
      "Convert", "Crypto", "Custom", "Date", "Json", "Numeric", "Operator", "Phonetic",
      "TimeseriesAggregate", "Xml"};

  /** The Hive dialect functions; an entry without a category is a Character function. */
  String[] HIVE_METADATA = {
      "ReverseFunction REVERSE 1 1 VARCHAR - Character",
      "ParseUrlFunction PARSE_URL 2 3 VARCHAR - Character",
      "IfFunction IF 3 3 $2 P Conditional",
      "RegExpReplaceFunction REGEXP_REPLACE 3 3 VARCHAR - Character",
      "DateDiffFunction DATEDIFF 2 3 BIGINT - Date",
      "FromUnixTimeFunction FROM_UNIXTIME 1 2 VARCHAR - Date",
      "UnixTimestampFunction UNIX_TIMESTAMP 0 2 BIGINT - Date",
      "DateAddFunction DATE_ADD 2 2 VARCHAR - Date",
      "DateSubFunction DATE_SUB 2 2 VARCHAR - Date",
      "RegExpExtractFunction REGEXP_EXTRACT 2 3 VARCHAR - Character",
      "GetJsonObjectFunction GET_JSON_OBJECT 2 2 VARCHAR - Json",
      "FindInSetFunction FIND_IN_SET 2 2 INTEGER - Character",
      "PercentileFunction PERCENTILE 2 2 DOUBLE - Aggregate",
      "PercentileApproxFunction PERCENTILE_APPROX 2 3 DOUBLE - Aggregate",
      "RegexpFunction REGEXP 2 2 BOOLEAN - Character",
      "RlikeFunction RLIKE 2 2 BOOLEAN - Character"
  };

  /** The Vertica dialect functions; an entry without a category is a Character function. */
  String[] VERTICA_METADATA = {
      "EMAFunction EXPONENTIAL_MOVING_AVERAGE 2 2 DOUBLE O Analytic",
      "RegrAvgxFunction REGR_AVGX 2 2 $2 - Aggregate",
      "RegrAvgyFunction REGR_AVGY 2 2 $1 - Aggregate",
      "RegrCountFunction REGR_COUNT 2 2 BIGINT - Aggregate",
      "RegrInterceptFunction REGR_INTERCEPT 2 2 DOUBLE - Aggregate",
      "RegrR2Function REGR_R2 2 2 DOUBLE - Aggregate",
      "RegrSlopeFunction REGR_SLOPE 2 2 DOUBLE - Aggregate",
      "RegrSxxFunction REGR_SXX 2 2 DOUBLE - Aggregate",
      "RegrSxyFunction REGR_SXY 2 2 DOUBLE - Aggregate",
      "RegrSyyFunction REGR_SYY 2 2 DOUBLE - Aggregate",
      "SumFloatFunction SUM_FLOAT 1 1 DOUBLE - Aggregate",
      "ToBitstringFunction TO_BITSTRING 1 1 VARCHAR - Convert",
      "ToHexFunction TO_HEX 1 1 VARCHAR - Convert",
      "DayOfWeekISOFunction DAYOFWEEK_ISO 1 1 BIGINT - Date",
      "WeekFunction WEEK 1 1 BIGINT - Date",
      "WeekISOFunction WEEK_ISO 1 1 BIGINT - Date",
      "YearISOFunction YEAR_ISO 1 1 INTEGER - Date",
      "ClockTimestampFunction CLOCK_TIMESTAMP 0 0 TIMESTAMP X Date",
      "StmtTimestampFunction STATEMENT_TIMESTAMP 0 0 TIMESTAMP X Date",
      "TransTimestampFunction TRANSACTION_TIMESTAMP 0 0 TIMESTAMP X Date",
      "TimestampTruncFunction TIMESTAMP_TRUNC 1 2 TIMESTAMP - Date",
      "TimestampRoundFunction TIMESTAMP_ROUND 1 2 TIMESTAMP - Date",
      "VRoundFunction V_ROUND 1 2 $1 - Numeric",
      "TimestampDiffFunction TIMESTAMPDIFF 3 3 BIGINT - Date",
      "TimestampAddFunction TIMESTAMPADD 3 3 TIMESTAMP - Date",
      "SysDateFunction SYSDATE 0 0 TIMESTAMP X Date",
      "QuarterFunction QUARTER 1 1 BIGINT - Date",
      "MicrosecondFunction MICROSECOND 1 1 BIGINT - Date",
      "MidnightSecondsFunction MIDNIGHT_SECONDS 1 1 BIGINT - Date",
      "JulianDayFunction JULIAN_DAY 1 1 BIGINT - Date",
      "DaysFunction DAYS 1 1 BIGINT - Date",
      "IsFiniteFunction ISFINITE 1 1 BOOLEAN - Date",
      "GetUTCDateFunction GETUTCDATE 0 0 TIMESTAMP X Date",
      "DayOfWeekFunction DAYOFWEEK 1 1 INTEGER - Date",
      "DayOfMonthFunction DAYOFMONTH 1 1 INTEGER - Date",
      "DayOfYearFunction DAYOFYEAR 1 1 INTEGER - Date",
      "BitLengthFunction BIT_LENGTH 1 1 BIGINT - Character",
      "BitCountFunction BITCOUNT 1 1 BIGINT - Binary",
      "BitStringToBinaryFunction BITSTRING_TO_BINARY 1 1 VARBINARY - Binary",
      "HexToBinaryFunction HEX_TO_BINARY 1 1 VARBINARY - Binary",
      "InetAtoNFunction INET_ATON 1 1 BIGINT - Character",
      "InetNtoAFunction INET_NTOA 1 1 VARCHAR - Character",
      "IsUtf8Function ISUTF8 1 1 VARCHAR - Character",
      "MD5Function MD5 1 1 VARCHAR - Character",
      "OctetLengthFunction OCTET_LENGTH 1 1 BIGINT - Character",
      "OverlayBFunction OVERLAYB 3 4 VARCHAR - Character",
      "QuoteIdentFunction QUOTE_IDENT 1 1 VARCHAR - Character",
      "QuoteLiteralFunction QUOTE_LITERAL 1 1 VARCHAR - Character",
      "SplitPartFunction SPLIT_PART 3 3 VARCHAR - Character",
      "V6AtoNFunction V6_ATON 1 1 VARBINARY - Character",
      "V6NtoAFunction V6_NTOA 1 1 VARCHAR - Character",
      "V6SubnetAFunction V6_SUBNETA 2 2 VARCHAR - Character",
      "V6SubnetNFunction V6_SUBNETN 2 2 VARBINARY - Character",
      "V6TypeFunction V6_TYPE 1 1 BIGINT - Character",
      "GreatestFunction GREATEST 1 -1 $C - Conditional",
      "LeastFunction LEAST 1 -1 $C - Conditional",
      "RightFunction RIGHT 2 2 VARCHAR - Character",
      "LeftFunction LEFT 2 2 VARCHAR - Character",
      "HourFunction HOUR 1 1 INTEGER - Date",
      "MinuteFunction MINUTE 1 1 INTEGER - Date",
      "SecondFunction SECOND 1 1 INTEGER - Date",
      "BitAndFunction BIT_AND 1 1 $1 - Aggregate",
      "BitOrFunction BIT_OR 1 1 $1 - Aggregate",
      "BitXorFunction BIT_XOR 1 1 $1 - Aggregate",
      "ConditionalChangeEventFunction CONDITIONAL_CHANGE_EVENT 1 1 BIGINT O Analytic",
      "ConditionalTrueEventFunction CONDITIONAL_TRUE_EVENT 1 1 BIGINT O Analytic"
  };

  /** Each category with its entries. */
  Object[][] BUILT_IN_METADATA = {
      {"Aggregate", AggregateMetadata.AGGREGATE_METADATA},
      {"Analytic", AnalyticMetadata.ANALYTIC_METADATA},
      {"Array", ArrayMetadata.ARRAY_METADATA},
      {"Binary", BinaryMetadata.BINARY_METADATA},
      {"Character", CharacterMetadata.CHARACTER_METADATA},
      {"Conditional", ConditionalMetadata.CONDITIONAL_METADATA},
      {"Convert", ConvertMetadata.CONVERT_METADATA},
      {"Date", DateMetadata.DATE_METADATA},
      {"Character", HIVE_METADATA},
      {"Json", JsonMetadata.JSON_METADATA},
      {"Numeric", NumericMetadata.NUMERIC_METADATA},
      {"Operator", OperatorMetadata.OPERATOR_METADATA},
      {"Phonetic", PhoneticMetadata.PHONETIC_METADATA},
      {"TimeseriesAggregate", TimeseriesAggregateMetadata.TIMESERIES_AGGREGATE_METADATA},
      {"Character", VERTICA_METADATA},
      {"Xml", XmlMetadata.XML_METADATA}
  };
}
