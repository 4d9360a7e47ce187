package com.telrator.common.model;

import com.telrator.data.DataType;
import com.telrator.data.Value;

import java.util.List;

/**
 * Answers the questions that a query model asks about the resources it uses: their columns,
 * projections, ids and the output types of functions.
 */
public abstract class GridResolver {

  public abstract boolean isDisableQueryRefresh();

  public abstract List getColumns(String[] path);

  public abstract List getProcedureProjections(String[] path);

  public abstract DataType getFunctionOutput(String name, DataType[] dataTypes);

  public abstract int getTableMetadataId(String[] path);

  public abstract int getProcedureMetadataId(String[] path);

  public abstract Value[] getProcedureInputValues(int id);
}
