package com.telrator.common.pool.jdbc;

// SKELETON
public class GenericJdbcConnectionFactory {
}
