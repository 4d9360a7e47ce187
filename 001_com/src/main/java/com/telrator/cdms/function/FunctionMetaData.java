package com.telrator.cdms.function;

import com.telrator.data.DataType;

import java.util.Comparator;
import java.util.Map;

/**
 * The signature of a function as the resolver and the capability tools see it: its name and
 * category, which argument types it accepts, its output type for them, and the SQL clauses it
 * supports. Its identifier links it to its implementation in the FunctionEngine.
 */
public interface FunctionMetaData {

  /** Orders by name, then by identifier. */
  Comparator<FunctionMetaData> funcMetaDataComparator = new Comparator<FunctionMetaData>() {
    public int compare(FunctionMetaData a, FunctionMetaData b) {
      int c = a.getName().compareTo(b.getName());
      return c != 0 ? c : Integer.compare(a.getIdentifier(), b.getIdentifier());
    }
  };

  int getIdentifier();

  String getName();

  String getCatagory();

  String getShortDescription();

  String getSyntax(DataType[] args);

  String getPattern(DataType[] args);

  /** The repository id of the procedure behind the function, -1 for a built-in one. */
  int repoProcIdentifier();

  int getInputCount();

  DataType[] getInputDataTypes();

  int getMinInputCount();

  int getMaxInputCount();

  boolean inputsVariable();

  boolean inputsInfinite();

  boolean accepts(DataType[] ins);

  /** The output type for these argument types, null when they are not accepted. */
  DataType getOutputDataType(DataType[] ins);

  /** How each argument reaches the output, by argument index; null when unknown. */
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
