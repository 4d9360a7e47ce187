/*
 * Makes pooled JDBC connections by calling a Driver instance directly; every constructor ends in
 * the one taking Properties and a Driver, which keeps its own copy of the properties. create
 * connects with the url and the properties meant for the driver, turns off autocommit and records
 * metadata from the first connection. activate checks idle connections, and destroy closes them.
 * equals and hashCode treat two factories that connect the same way as the same.
 */
package com.telrator.common.pool.jdbc;

import com.telrator.common.logging.Logger;
import com.telrator.common.pool.AbstractPoolableFactory;
import com.telrator.common.pool.PoolableInvalidException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Makes JDBC connections for a pool from the properties url, user, password, the optional
 * validationQuery (run to check an idle connection before it is handed out), and the driver's
 * own properties.
 */
public class GenericJdbcConnectionFactory extends AbstractPoolableFactory<Connection> {

  private static final Logger logger = Logger.getLogger(GenericJdbcConnectionFactory.class);

  /**
   * Used as the SQLException message when connect returns null, which a JDBC driver does for a URL
   * it does not handle.
   */
  public static final String INCOMPATIBLE_URL = "The JDBC driver does not accept the connection URL";

  /** Properties of the pool, not of the driver. */
  private static final String[] POOL_PROPERTIES = { "url", "driver", "validationQuery", "transactionIsolationLevel",
      "autoDetectTransaction", "authentication" };

  protected final Properties props;
  protected final Driver driver;

  /**
   * These four stay null until the first connection has been initialized.
   */
  private String dataSourceProductName;
  private String dataSourceVersion;
  private String driverName;
  private String driverVersion;

  public GenericJdbcConnectionFactory(String url, String user, String password, String driverClassName)
      throws IllegalArgumentException {
    // User and password are not pool properties, so they reach the driver in connect.
    this(properties(url, user, password), loadDriver(driverClassName));
  }

  /** The driver class is named by the property "driver". */
  public GenericJdbcConnectionFactory(Properties props) throws IllegalArgumentException {
    this(props, loadDriver(props.getProperty("driver")));
  }

  public GenericJdbcConnectionFactory(Properties props, Class driverClass) throws IllegalArgumentException {
    this(props, newDriver(driverClass));
  }

  public GenericJdbcConnectionFactory(Properties props, Driver driver) throws IllegalArgumentException {
    // Only url and the driver are required; user, password and the rest may be missing.
    if (props == null || props.getProperty("url") == null) {
      throw new IllegalArgumentException("No JDBC connection URL");
    }
    if (driver == null) {
      throw new IllegalArgumentException("No JDBC driver");
    }
    // The copy keeps later changes to the caller's Properties out of the factory; setProperty
    // changes only this copy.
    this.props = new Properties();
    this.props.putAll(props);
    this.driver = driver;
  }

  private static Properties properties(String url, String user, String password) {
    Properties p = new Properties();
    if (url != null) {
      p.setProperty("url", url);
    }
    if (user != null) {
      p.setProperty("user", user);
    }
    if (password != null) {
      p.setProperty("password", password);
    }
    return p;
  }

  private static Driver loadDriver(String className) {
    if (className == null) {
      throw new IllegalArgumentException("No JDBC driver class");
    }
    try {
      return newDriver(Class.forName(className));
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException("JDBC driver class " + className + " not found", e);
    }
  }

  private static Driver newDriver(Class driverClass) {
    try {
      // Any failure, such as no no-arg constructor, a class that is not a Driver or an exception
      // in the constructor, becomes an IllegalArgumentException.
      return (Driver) driverClass.getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot instantiate JDBC driver " + driverClass, e);
    }
  }

  public Driver getJdbcDriver() {
    return driver;
  }

  public void setProperty(String name, String value) {
    // Affects connections made afterwards, and also equals and hashCode.
    props.setProperty(name, value);
  }

  /** The properties handed to the driver: all but the pool's own. */
  protected Properties getJdbcDriverProperties() {
    Properties p = new Properties();
    p.putAll(props);
    // For example, url, user, password and validationQuery leave only user and password for the
    // driver. Absent names are skipped without error.
    for (String name : POOL_PROPERTIES) {
      p.remove(name);
    }
    return p;
  }

  public Connection create(Object key) throws PoolableInvalidException {
    Connection con = null;
    try {
      con = driver.connect(props.getProperty("url"), getJdbcDriverProperties());
      if (con == null) {
        throw new SQLException(INCOMPATIBLE_URL);
      }
      initializeConnection(con);
      return con;
    } catch (Exception e) {
      try {
        if (con != null) {
          con.close();
        }
      } catch (SQLException ex) {
        // already failing
      }
      throw new PoolableInvalidException(e);
    }
  }

  /**
   * Pooled connections run in transactions that their users commit or roll back. Notes the
   * database and driver names and versions from the first connection.
   */
  protected void initializeConnection(Connection con) throws SQLException {
    con.setAutoCommit(false);
    // The four values are set together, so testing one tells whether the metadata was read.
    if (dataSourceProductName == null) {
      DatabaseMetaData md = con.getMetaData();
      driverName = md.getDriverName();
      driverVersion = md.getDriverVersion();
      dataSourceVersion = md.getDatabaseProductVersion();
      dataSourceProductName = md.getDatabaseProductName();
    }
  }

  /**
   * An idle connection is usable when it is open and, if there is a validationQuery, runs it.
   */
  @Override
  public boolean activate(Connection con, long lastTimeUsed, long creationTime) throws PoolableInvalidException {
    try {
      // A closed connection just returns false; Pool then drops it and tries another.
      if (con.isClosed()) {
        return false;
      }
      String query = props.getProperty("validationQuery");
      // An empty query is skipped. The query's result is not looked at: it only must not fail. The
      // statement is closed even when the query fails.
      if (query != null && query.length() > 0) {
        Statement s = con.createStatement();
        try {
          s.execute(query);
        } finally {
          s.close();
        }
      }
      return true;
    } catch (SQLException e) {
      if (logger.isDebug()) {
        logger.debug("Pooled connection failed validation", e);
      }
      // Pool treats this exception like false, destroying the connection and trying again.
      throw new PoolableInvalidException(e);
    }
  }

  public void destroy(Connection con, long timeout) {
    try {
      // A close error is logged only at debug level and otherwise ignored, so destroying never
      // throws.
      con.close();
    } catch (SQLException e) {
      if (logger.isDebug()) {
        logger.debug("Ignoring error closing pooled connection", e);
      }
    }
  }

  public String getDataSourceProductName() {
    return dataSourceProductName;
  }

  public String getDataSourceVersion() {
    return dataSourceVersion;
  }

  public String getDriverName() {
    return driverName;
  }

  public String getDriverVersion() {
    return driverVersion;
  }

  /** Equal when they make connections the same way: same driver class and properties. */
  @Override
  public boolean equals(Object o) {
    // Comparing exact classes keeps a subclass from equalling its base class, so equals stays
    // symmetric.
    if (!(o instanceof GenericJdbcConnectionFactory) || o.getClass() != getClass()) {
      return false;
    }
    GenericJdbcConnectionFactory f = (GenericJdbcConnectionFactory) o;
    // Drivers are compared by class, not instance, since each factory makes its own Driver.
    return driver.getClass() == f.driver.getClass() && props.equals(f.props);
  }

  @Override
  public int hashCode() {
    // Factories that are equal have equal properties, so hashing on the properties agrees with
    // equals.
    return props.hashCode();
  }
}
