package com.telrator.extension;

import java.sql.SQLException;

/**
 * A procedure a custom procedure looked up in its environment, to call it.
 */
public interface ProcedureReference {

  ParameterInfo[] getParameterInfo();

  void invoke(Object[] inputValues) throws CustomProcedureException, SQLException;

  int getNumAffectedRows() throws CustomProcedureException, SQLException;

  Object[] getOutputValues() throws CustomProcedureException, SQLException;

  void cancel();

  void close() throws CustomProcedureException, SQLException;
}
