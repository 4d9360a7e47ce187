package com.telrator.cdms.function.phonetic;

/**
 * The metadata of the phonetic functions, one entry per function class in the form that
 * FunctionConstants describes; their category is "Phonetic".
 */
public interface PhoneticMetadata {
  String[] PHONETIC_METADATA = {
      "DifferenceFunction DIFFERENCE 2 2 BIGINT -",
      "DoubleMetaphoneFunction DOUBLE_METAPHONE 2 3 INTEGER -",
      "PrimaryMetaphoneFunction PRIMARY_METAPHONE 1 2 VARCHAR -",
      "ScoreMetaphoneFunction SCORE_METAPHONE 2 6 $3 -",
      "SecondaryMetaphoneFunction SECONDARY_METAPHONE 1 2 VARCHAR -",
      "SoundExFunction SOUNDEX 1 1 VARCHAR -",
      "SoundExNYSIISFunction SOUNDEX_NYSIIS 1 1 VARCHAR -"
  };
}
