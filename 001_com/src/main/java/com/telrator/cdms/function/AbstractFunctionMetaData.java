package com.telrator.cdms.function;

import com.telrator.data.DataType;

import java.util.Map;

/**
 * The common part of function metadata: the fields that describe a function and the clause
 * support that follows from its category. Aggregates take DISTINCT and an OVER clause with
 * windowing; analytic functions require an OVER clause.
 */
public abstract class AbstractFunctionMetaData implements FunctionMetaData {
  protected int identifier;
  protected String name;
  protected String shortDesc;
  protected String catagory;
  protected int inputCount;
  protected String syntax;
  protected String[] clauses;
  protected DataType outDataType;

  public AbstractFunctionMetaData(int identifier) {
    this.identifier = identifier;
  }

  public int getIdentifier() {
    return identifier;
  }

  public String getName() {
    return name;
  }

  public String getCatagory() {
    return catagory;
  }

  public String getShortDescription() {
    return shortDesc;
  }

  public String getSyntax(DataType[] args) {
    return syntax;
  }

  /**
   * None: a data source writes a built-in or custom function with the pattern its capabilities
   * give (Capabilities.getFuncPattern); only a source's own native function carries one.
   */
  public String getPattern(DataType[] args) {
    return null;
  }

  public int repoProcIdentifier() {
    return -1;
  }

  public int getInputCount() {
    return inputCount;
  }

  /** The declared input types; null where they vary by signature. */
  public DataType[] getInputDataTypes() {
    return null;
  }

  public int getMinInputCount() {
    return inputCount;
  }

  public int getMaxInputCount() {
    return inputCount;
  }

  public boolean inputsVariable() {
    return false;
  }

  public boolean inputsInfinite() {
    return false;
  }

  public abstract boolean accepts(DataType[] ins);

  public abstract DataType getOutputDataType(DataType[] ins);

  public Map<Integer, ParameterLineageInfo> getParameterLineageInfo(int numberOfArguments) {
    return null;
  }

  public boolean isDeterministic() {
    return true;
  }

  public boolean followsStandardNullSemantics() {
    return true;
  }

  public boolean supportsDistinct() {
    return "Aggregate".equals(catagory);
  }

  public boolean supportsKeep() {
    return false;
  }

  public boolean supportsIgnoreNulls() {
    return false;
  }

  public boolean supportsAnalyticalClause() {
    return "Aggregate".equals(catagory) || analyticalClauseRequired();
  }

  public boolean analyticalClauseRequired() {
    return "Analytic".equals(catagory);
  }

  public boolean supportsAnalyticalPartitionByClause() {
    return supportsAnalyticalClause();
  }

  public boolean supportsAnalyticalOrderByClause() {
    return supportsAnalyticalClause();
  }

  public boolean analyticalOrderByClauseRequired() {
    return false;
  }

  public boolean supportsAnalyticalWindowingClause() {
    return "Aggregate".equals(catagory);
  }

  public boolean supportsAnalyticalWindowFrameExclusion() {
    return false;
  }

  public boolean withinGroupClauseRequired() {
    return false;
  }
}
