package com.telrator.cdms.datasource.jdbc;

/**
 * Constants of this data source kind; its implementers share them.
 */
public interface JdbcConstants {
}
