package com.telrator.extension;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.security.auth.Subject;

/**
 * What the server offers a custom procedure while it runs: its session's properties, SQL
 * against the server, other procedures, transactions, data source connections and the log.
 */
public interface ExecutionEnvironment {

  /** A property of the session (user name, domain and the like), null if not set. */
  String getProperty(String name);

  ResultSet executeQuery(String sql, Object[] args) throws CustomProcedureException;

  int executeUpdate(String sql, Object[] args) throws CustomProcedureException;

  ProcedureReference lookupProcedure(String procedureName) throws CustomProcedureException;

  /** The next procedure of the hook chain the running procedure belongs to. */
  ProcedureReference lookupNextHook() throws CustomProcedureException;

  /** Logs the text at a level of ProcedureConstants. */
  void log(int level, String text);

  /** An environment running in a transaction of its own. */
  ExecutionEnvironment createTransaction(int flags) throws CustomProcedureException;

  void commit() throws CustomProcedureException;

  void rollback() throws CustomProcedureException;

  Connection checkoutConnection(String datasourcePath) throws CustomProcedureException;

  void checkinConnection(Connection conn) throws CustomProcedureException;

  Subject getSessionSubject();
}
