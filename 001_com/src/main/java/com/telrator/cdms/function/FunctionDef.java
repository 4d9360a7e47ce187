package com.telrator.cdms.function;

import com.telrator.data.DataType;

import java.util.Map;

/**
 * A function resolved for one list of argument types: its metadata together with the output type
 * those arguments give.
 */
public interface FunctionDef {

  int getIdentifier();

  String getName();

  String getCatagory();

  String getShortDescription();

  String getSyntax();

  String getPattern();

  int getInputCount();

  DataType[] getInputDataTypes();

  boolean inputsVariable();

  boolean inputsInfinite();

  DataType getOutputDataType();

  /** The argument types without the optional arguments left out (given as null). */
  DataType[] stripOptionalDataTypes(DataType[] inputs);

  Map<Integer, ParameterLineageInfo> getParameterLineageInfo(int numberOfArguments);

  boolean isDeterministic();

  boolean followsStandardNullSemantics();

  boolean supportsDistinct();

  boolean supportsKeep();

  boolean supportsIgnoreNulls();

  boolean supportsAnalyticalClause();

  boolean analyticalClauseRequired();

  boolean supportsAnalyticalPartitionByClause();

  boolean supportsAnalyticalOrderByClause();

  boolean analyticalOrderByClauseRequired();

  boolean supportsAnalyticalWindowingClause();

  boolean supportsAnalyticalWindowFrameExclusion();

  boolean withinGroupClauseRequired();
}
