/*
 * Collects the seven phonetic function classes of this package in one array constant, next to the
 * members inherited from PhoneticMetadata.
 */
package com.telrator.cdms.function.phonetic;

/**
 * Array of phonetic functions implemented by this plugin.
 */
public interface PhoneticFunctions extends PhoneticMetadata {
  public static Class[] functions = new Class[]{
    DifferenceFunction.class,
    DoubleMetaphoneFunction.class,
    PrimaryMetaphoneFunction.class,
    ScoreMetaphoneFunction.class,
    SecondaryMetaphoneFunction.class,
    SoundExFunction.class,
    SoundExNYSIISFunction.class
    };
}
