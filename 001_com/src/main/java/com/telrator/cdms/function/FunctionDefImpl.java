/*
 * Pairs a FunctionMetaData with the argument types a call was resolved for;
 * FunctionEngineBase.find builds one each time a function accepts the types. Nearly every method
 * passes straight to the metadata. Syntax, pattern and output type also receive the argument
 * array, so they can reflect the call. Input count and types use that array, and fall back to the
 * metadata's own answers only when it is null.
 */
package com.telrator.cdms.function;

import com.telrator.data.DataType;

import java.util.Map;

/**
 * A FunctionDef made of a function's metadata and the argument types it was resolved for (null
 * when it stands for the function as a whole, as in a listing).
 */
public class FunctionDefImpl implements FunctionDef {
  /**
   * Holds the name, flags and type rules; every query except stripOptionalDataTypes goes through
   * it.
   */
  private final FunctionMetaData meta;
  /**
   * The types the call was resolved with, kept as given; null when this stands for the function as
   * a whole.
   */
  private final DataType[] args;

  public FunctionDefImpl(FunctionMetaData meta, DataType[] args) {
    this.meta = meta;
    this.args = args;
  }

  /** The repository id of the procedure behind a custom or native function, else -1. */
  public int getCustomIdentifier() {
    return meta.repoProcIdentifier();
  }

  public int getIdentifier() {
    return meta.getIdentifier();
  }

  public String getName() {
    return meta.getName();
  }

  public String getCatagory() {
    return meta.getCatagory();
  }

  public String getShortDescription() {
    return meta.getShortDescription();
  }

  public String getSyntax() {
    // With BuiltInMetaData, a null array or a fixed argument count gives the listed form, else one
    // placeholder per argument.
    return meta.getSyntax(args);
  }

  public String getPattern() {
    return meta.getPattern(args);
  }

  public int getInputCount() {
    // Without call types this is the metadata's count, which for a built-in function is its least
    // number of arguments.
    return args != null ? args.length : meta.getInputCount();
  }

  public DataType[] getInputDataTypes() {
    // The array is returned as held, so a caller that changes it also changes what later calls
    // see.
    return args != null ? args : meta.getInputDataTypes();
  }

  public boolean inputsVariable() {
    return meta.inputsVariable();
  }

  public boolean inputsInfinite() {
    return meta.inputsInfinite();
  }

  public DataType getOutputDataType() {
    // For a built-in whose output follows its arguments, such as "$1", a null array gives null.
    return meta.getOutputDataType(args);
  }

  public DataType[] stripOptionalDataTypes(DataType[] inputs) {
    // Uses only the given array, not this object's state: one pass counts the non-null types, a
    // second copies them in order, so [VARCHAR, null, INTEGER] gives [VARCHAR, INTEGER].
    int n = 0;
    for (DataType dt : inputs) {
      if (dt != null)
        n++;
    }
    DataType[] given = new DataType[n];
    // The counter is reused as the write index into the sized array.
    n = 0;
    for (DataType dt : inputs) {
      if (dt != null)
        given[n++] = dt;
    }
    return given;
  }

  public Map<Integer, ParameterLineageInfo> getParameterLineageInfo(int numberOfArguments) {
    return meta.getParameterLineageInfo(numberOfArguments);
  }

  public boolean isDeterministic() {
    return meta.isDeterministic();
  }

  public boolean followsStandardNullSemantics() {
    return meta.followsStandardNullSemantics();
  }

  public boolean supportsDistinct() {
    return meta.supportsDistinct();
  }

  public boolean supportsKeep() {
    return meta.supportsKeep();
  }

  public boolean supportsIgnoreNulls() {
    return meta.supportsIgnoreNulls();
  }

  public boolean supportsAnalyticalClause() {
    return meta.supportsAnalyticalClause();
  }

  public boolean analyticalClauseRequired() {
    return meta.analyticalClauseRequired();
  }

  public boolean supportsAnalyticalPartitionByClause() {
    return meta.supportsAnalyticalPartitionByClause();
  }

  public boolean supportsAnalyticalOrderByClause() {
    return meta.supportsAnalyticalOrderByClause();
  }

  public boolean analyticalOrderByClauseRequired() {
    return meta.analyticalOrderByClauseRequired();
  }

  public boolean supportsAnalyticalWindowingClause() {
    return meta.supportsAnalyticalWindowingClause();
  }

  public boolean supportsAnalyticalWindowFrameExclusion() {
    return meta.supportsAnalyticalWindowFrameExclusion();
  }

  public boolean withinGroupClauseRequired() {
    return meta.withinGroupClauseRequired();
  }
}
