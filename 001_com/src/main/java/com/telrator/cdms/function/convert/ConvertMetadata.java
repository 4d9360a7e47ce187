package com.telrator.cdms.function.convert;

/**
 * The metadata of the conversion functions, one entry per function class in the form that
 * FunctionConstants describes; their category is "Convert".
 */
public interface ConvertMetadata {
  String[] CONVERT_METADATA = {
      "CastFunction CAST 2 2 $2 -",
      "FormatDateFunction FORMAT_DATE 2 2 VARCHAR -",
      "ParseDateFunction PARSE_DATE 2 2 DATE -",
      "ParseTimeFunction PARSE_TIME 2 2 TIME -",
      "ParseTimestampFunction PARSE_TIMESTAMP 2 2 TIMESTAMP -",
      "TimestampFunction TIMESTAMP 1 2 TIMESTAMP -",
      "ToCharFunction TO_CHAR 1 2 VARCHAR -",
      "ToDateFunction TO_DATE 1 2 DATE -",
      "ToNumberFunction TO_NUMBER 1 2 DECIMAL -",
      "ToTimestampFunction TO_TIMESTAMP 1 2 TIMESTAMP -",
      "ToTimestampTzFunction TO_TIMESTAMP_TZ 1 2 TIMESTAMP -"
  };
}
