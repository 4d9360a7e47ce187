package com.telrator.common.pool.jdbc;

import java.sql.Connection;

/**
 * Implementations specify vendor-specific ways to initiate a JDBC Connection.
 */
interface JdbcConnectionInitiator {

    /**
     * The factory calls this once per initiator instance. Implementations may change their own
     * property copy while connecting.
     */
    Connection initiateConnection() throws Exception;

}
