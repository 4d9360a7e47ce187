/*
 * Lists the string functions as text entries that BuiltInMetaData splits on spaces. The fields are
 * class simple name, SQL name, least and most argument count, output type, and flags; no entry
 * adds a category field, so each takes the default category.
 */
package com.telrator.cdms.function.character;

/**
 * The metadata of the character functions, one entry per function class in the form that
 * FunctionConstants describes; their category is "Character".
 */
public interface CharacterMetadata {
  /**
   * Every output here is a fixed type, so getParameterLineageInfo gives null for all of them. A
   * VARCHAR without a length is widened to the greatest length by jdbcType. Differing counts give
   * a listed syntax with "...": LPAD 2 3 gives "LPAD({0},{1},...)". CONCAT's -1 means no upper
   * bound, and signature listings try up to 4 arguments.
   */
  String[] CHARACTER_METADATA = {
      "AsciiFunction ASCII 1 1 INTEGER -",
      "BtrimFunction BTRIM 1 2 VARCHAR -",
      "CharacterLengthFunction CHARACTER_LENGTH 1 1 BIGINT -",
      "CharLengthFunction CHAR_LENGTH 1 1 BIGINT -",
      "ChrFunction CHR 1 1 VARCHAR -",
      "ConcatFunction CONCAT 2 -1 VARCHAR -",
      "DamerauLevenshteinEditDistanceFunction DAMERAU_LEVENSHTEIN_EDIT_DISTANCE 2 2 INTEGER -",
      "FindFunction FIND 2 4 INTEGER -",
      "InitCapFunction INITCAP 1 1 VARCHAR -",
      "InsertFunction INSERT 4 4 VARCHAR -",
      "InstrFunction INSTR 2 4 INTEGER -",
      "LCaseFunction LCASE 1 1 VARCHAR -",
      "LengthFunction LENGTH 1 1 BIGINT -",
      "LevenshteinEditDistanceFunction LEVENSHTEIN_EDIT_DISTANCE 2 2 INTEGER -",
      "LocateFunction LOCATE 2 3 BIGINT -",
      "LowerFunction LOWER 1 1 VARCHAR -",
      "LpadFunction LPAD 2 3 VARCHAR -",
      "LtrimFunction LTRIM 1 2 VARCHAR -",
      "MatchesFunction MATCHES 2 2 BOOLEAN -",
      "PositionFunction POSITION 2 2 BIGINT -",
      "RepeatFunction REPEAT 2 2 VARCHAR -",
      "ReplaceFunction REPLACE 3 3 VARCHAR -",
      "RpadFunction RPAD 2 3 VARCHAR -",
      "RtrimFunction RTRIM 1 2 VARCHAR -",
      "SpaceFunction SPACE 1 1 VARCHAR -",
      "StrposFunction STRPOS 2 2 INTEGER -",
      "SubstrFunction SUBSTR 2 3 VARCHAR -",
      "SubstringFunction SUBSTRING 2 3 VARCHAR -",
      "ToCanonicalFunction TO_CANONICAL 2 2 VARCHAR -",
      "TranslateFunction TRANSLATE 3 3 VARCHAR -",
      "TrimBothFunction TRIM_BOTH 1 2 VARCHAR -",
      "TrimFunction TRIM 1 2 VARCHAR -",
      "TrimLeadingFunction TRIM_LEADING 1 2 VARCHAR -",
      "TrimTrailingFunction TRIM_TRAILING 1 2 VARCHAR -",
      "UCaseFunction UCASE 1 1 VARCHAR -",
      "UnichrFunction UNICHR 1 1 VARCHAR -",
      "UnicodeFunction UNICODE 1 1 INTEGER -",
      "UpperFunction UPPER 1 1 VARCHAR -"
  };
}
