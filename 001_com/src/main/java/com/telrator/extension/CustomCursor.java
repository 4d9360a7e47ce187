package com.telrator.extension;

import java.sql.SQLException;

/**
 * A cursor a custom procedure returns as an output value: rows of objects, one per column.
 */
public interface CustomCursor {

  /** The columns of the rows. */
  ParameterInfo[] getColumnInfo();

  /** The next row, null after the last. */
  Object[] next() throws CustomProcedureException, SQLException;

  void close() throws CustomProcedureException, SQLException;
}
