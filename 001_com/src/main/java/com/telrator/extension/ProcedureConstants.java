package com.telrator.extension;

/**
 * Codes of the custom procedure API. Log levels of ExecutionEnvironment.log: 3 debug, 2 info,
 * any other error. Parameter directions: 1 in, 2 in-out, 4 out. Types beyond java.sql.Types:
 * 5500 XML, 5520 cursor, 5521 cursor with typed columns.
 */
public interface ProcedureConstants {
}
