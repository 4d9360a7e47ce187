package com.telrator.extension;

import java.sql.SQLException;

/**
 * A procedure written in Java that the server loads and calls. The server initializes it with
 * its execution environment, asks for its parameters, invokes it with the input values, reads
 * its outputs and closes it; within a transaction it may commit, roll back or compensate.
 */
public interface CustomProcedure {

  void initialize(ExecutionEnvironment qenv) throws CustomProcedureException, SQLException;

  String getName();

  String getDescription();

  ParameterInfo[] getParameterInfo();

  void invoke(Object[] inputValues) throws CustomProcedureException, SQLException;

  int getNumAffectedRows() throws CustomProcedureException, SQLException;

  Object[] getOutputValues() throws CustomProcedureException, SQLException;

  void close() throws CustomProcedureException, SQLException;

  boolean canCommit();

  void commit() throws CustomProcedureException, SQLException;

  void rollback() throws CustomProcedureException, SQLException;

  boolean canCompensate();

  /** Undoes the work of a committed call, in a new environment. */
  void compensate(ExecutionEnvironment qenv) throws CustomProcedureException, SQLException;
}
