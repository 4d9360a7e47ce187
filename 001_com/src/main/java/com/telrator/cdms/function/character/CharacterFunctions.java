/*
 * Gathers the character function classes into one constant array. As an interface field it is
 * implicitly public, static and final, and any implementer also inherits CharacterMetadata.
 */
package com.telrator.cdms.function.character;

public interface CharacterFunctions extends CharacterMetadata
{
	/**
	 * Raw Class entries list aliases side by side, such as CharLengthFunction and
	 * CharacterLengthFunction next to LengthFunction, and LCaseFunction next to LowerFunction,
	 * each of which only subclasses the class it aliases.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	Class[] functions = new Class[]
	{ AsciiFunction.class, 
	  BtrimFunction.class,
	  CharacterLengthFunction.class, 
	  CharLengthFunction.class, 
	  ChrFunction.class,
	  ConcatFunction.class,
	  DamerauLevenshteinEditDistanceFunction.class,
	  FindFunction.class,
	  InitCapFunction.class,
	  InsertFunction.class,
	  InstrFunction.class,
	  LCaseFunction.class,
	  LengthFunction.class,
	  LevenshteinEditDistanceFunction.class,
	  LocateFunction.class,
	  LowerFunction.class,
	  LpadFunction.class, 
	  LtrimFunction.class, 
	  MatchesFunction.class, 
	  PositionFunction.class,
	  RepeatFunction.class,
	  ReplaceFunction.class,
	  RpadFunction.class,
	  RtrimFunction.class,
	  SpaceFunction.class,
	  StrposFunction.class,
	  SubstrFunction.class,
	  SubstringFunction.class,
	  ToCanonicalFunction.class,
	  TranslateFunction.class,
	  TrimBothFunction.class,
	  TrimFunction.class,
	  TrimLeadingFunction.class,
	  TrimTrailingFunction.class,
	  UCaseFunction.class,
	  UnichrFunction.class, UnicodeFunction.class,
	  UpperFunction.class };

}
