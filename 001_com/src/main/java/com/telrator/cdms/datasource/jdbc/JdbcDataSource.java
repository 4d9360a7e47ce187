package com.telrator.cdms.datasource.jdbc;

import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.PhysicalConnectionPoolManager;
import com.telrator.cdms.datasource.PhysicalConnectionPooledDataSource;
import com.telrator.cdms.datasource.util.CryptoUtil;
import com.telrator.cdms.datasource.util.driver.Adapter;
import com.telrator.cdms.datasource.util.driver.AdapterProperty;
import com.telrator.cdms.datasource.util.driver.JdbcAdapter;
import com.telrator.common.ds.DsPropertyDef;
import com.telrator.common.pool.Pool;
import com.telrator.common.pool.PoolableFactory;
import com.telrator.common.pool.jdbc.JdbcConnectionFactory;
import com.telrator.server.request.TransactionContext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A relational data source reached through the JDBC driver of its adapter. Its physical
 * connections come from a pool: the repository's system table pool for the system data source,
 * else a pool built from the adapter's driver and URL pattern filled with host, port and database.
 */
public class JdbcDataSource extends PhysicalConnectionPooledDataSource implements JdbcConstants {

  private String url;
  private String urlIP;
  private int urlPort;
  private String urlDatabaseName;
  private boolean streamingResults;
  private String catalogPatterns;
  private String schemaPatterns;

  /** The type is the adapter's, since the property map does not set it. */
  @Override
  public void setAdapter(Adapter adapter) {
    super.setAdapter(adapter);
    type = adapter.getAdapterType();
  }

  /** A relational container, as the relational introspection expects at the root. */
  @Override
  public short getMetadataSubType() {
    return -100;
  }

  public String getUrl() { return url; }
  public void setUrl(String data) { url = data; }
  public String getUrlIP() { return urlIP; }
  public void setUrlIP(String data) { urlIP = data; }
  public int getUrlPort() { return urlPort; }
  public void setUrlPort(int data) { urlPort = data; }
  public String getUrlDatabaseName() { return urlDatabaseName; }
  public void setUrlDatabaseName(String data) { urlDatabaseName = data; }
  public boolean isStreamingResults() { return streamingResults; }
  public void setStreamingResults(boolean data) { streamingResults = data; }
  public String getCatalogPatterns() { return catalogPatterns; }
  public void setCatalogPatterns(String data) { catalogPatterns = data; }
  public String getSchemaPatterns() { return schemaPatterns; }
  public void setSchemaPatterns(String data) { schemaPatterns = data; }

  /**
   * The URL given for this data source, else the adapter's urlPattern with its
   * &lt;HOST&gt;, &lt;PORT&gt; and &lt;DATABASE_NAME&gt; filled in.
   */
  public String getConnectionUrl() {
    if (url != null && url.trim().length() > 0)
      return url;
    AdapterProperty pattern = adapter == null ? null : adapter.getAdapterProperty("urlPattern");
    if (pattern == null || pattern.getValue() == null)
      return null;
    return pattern.getValue()
        .replace("<HOST>", urlIP == null ? "" : urlIP)
        .replace("<PORT>", String.valueOf(urlPort))
        .replace("<DATABASE_NAME>", urlDatabaseName == null ? "" : urlDatabaseName);
  }

  @Override
  public List<DsPropertyDef> getPropertyDefs(String datasourceType, String driverName) {
    List<DsPropertyDef> defs = super.getPropertyDefs(datasourceType, driverName);
    defs.add(new DsPropertyDef("urlIP", "Host", false, 1, (byte) 9));
    defs.add(new DsPropertyDef("urlPort", "Port", false, 1, (byte) 6));
    defs.add(new DsPropertyDef("urlDatabaseName", "Database Name", false, 1, (byte) 9));
    defs.add(new DsPropertyDef("url", "Connection URL", false, 1, (byte) 9));
    defs.add(new DsPropertyDef("login", "Login", false, 1, (byte) 9));
    defs.add(new DsPropertyDef("password", "Password", false, 3, (byte) 37));
    defs.add(new DsPropertyDef("streamingResults", "Stream Results", false, 1, (byte) 1));
    defs.add(new DsPropertyDef("catalogPatterns", "Catalog Patterns", false, 1, (byte) 9));
    defs.add(new DsPropertyDef("schemaPatterns", "Schema Patterns", false, 1, (byte) 9));
    defs.add(poolDef("connPoolMinSize", "Minimum Connections", 0));
    defs.add(poolDef("connPoolMaxSize", "Maximum Connections", 50));
    defs.add(poolDef("connPoolTimeout", "Connection Idle Timeout (seconds)", 30));
    return defs;
  }

  private static DsPropertyDef poolDef(String name, String displayName, int defaultValue) {
    DsPropertyDef def = new DsPropertyDef(name, displayName, false, 1, (byte) 6);
    def.setDefaultValue(Integer.valueOf(defaultValue));
    return def;
  }

  @Override
  protected DataSourceConnection createIafConnection(TransactionContext tcontext) throws DataSourceException {
    return new JdbcConnectionImpl(this, tcontext);
  }

  @Override
  public Pool getPool(TransactionContext tcontext) throws DataSourceException {
    return PhysicalConnectionPoolManager.getInstance().getPool(this, tcontext);
  }

  /** Checks a physical connection out of this data source's pool. */
  public Connection checkOutSqlConnection(TransactionContext tcontext) throws DataSourceException {
    try {
      return (Connection) getPool(tcontext).checkOut(null);
    } catch (DataSourceException e) {
      throw e;
    } catch (Exception e) {
      throw new DataSourceException(3961025, new Object[] {getPathStr(), getConnectionUrl()}, e);
    }
  }

  public void checkInSqlConnection(TransactionContext tcontext, Connection c) throws DataSourceException {
    try {
      getPool(tcontext).checkIn(c);
    } catch (DataSourceException e) {
      throw e;
    } catch (Exception e) {
      throw new DataSourceException(e);
    }
  }

  /**
   * Opens one connection with this data source's current settings and closes it again; the
   * repository's own data source checks one out of its pool. The driver's error is the cause.
   */
  @Override
  protected void validateConnection() throws DataSourceException {
    if (isSystemDataSource()) {
      checkInSqlConnection(null, checkOutSqlConnection(null));
      return;
    }
    try {
      getPoolFactoryWithValidation(null);
    } catch (Exception e) {
      throw new DataSourceException(3961025, new Object[] {getPathStr(), getConnectionUrl()}, e);
    }
  }

  @Override
  public PoolableFactory getPoolFactoryWithValidation(TransactionContext tcontext) throws Exception {
    JdbcConnectionFactory factory = (JdbcConnectionFactory) getPoolFactoryWithoutValidation(tcontext);
    Connection c = factory.create(null);
    factory.destroy(c, 0L);
    return factory;
  }

  @Override
  public PoolableFactory getPoolFactoryWithoutValidation(TransactionContext tcontext) throws Exception {
    Properties props = new Properties();
    props.setProperty("url", getConnectionUrl());
    if (login != null)
      props.setProperty("user", login);
    if (password != null)
      props.setProperty("password", CryptoUtil.decrypt(password));
    return new JdbcConnectionFactory(props, ((JdbcAdapter) adapter).getJdbcDriver());
  }

  @Override
  protected String getPoolCreationFailedUrl() {
    return getConnectionUrl();
  }

  /**
   * The adapter's capabilities, completed with what the driver reports about catalogs, schemas
   * and procedures for the introspection flags the adapter does not set; keys, indexes and
   * foreign keys are introspected unless the adapter says otherwise.
   */
  @Override
  protected Map<String, Object> introspectCapabilities(TransactionContext tcontext) throws DataSourceException {
    Map<String, Object> caps = new HashMap<String, Object>(getAdapterCapabilities());
    Connection c = checkOutSqlConnection(tcontext);
    try {
      DatabaseMetaData md = c.getMetaData();
      boolean catalogs = md.supportsCatalogsInTableDefinitions();
      boolean schemas = md.supportsSchemasInTableDefinitions();
      // catalogs hold schemas; without schemas the catalogs stand at the schema level
      putIfAbsent(caps, "introspect.relational.include_catalog", catalogs && schemas);
      putIfAbsent(caps, "introspect.relational.include_schema", catalogs || schemas);
      putIfAbsent(caps, "introspect.relational.include_table", true);
      putIfAbsent(caps, "introspect.relational.include_procedure", md.supportsStoredProcedures());
      putIfAbsent(caps, "introspect.relational.include_table.primary_keys", true);
      putIfAbsent(caps, "introspect.relational.include_table.indexes", true);
      putIfAbsent(caps, "introspect.relational.include_table.foreign_keys", true);
    } catch (java.sql.SQLException e) {
      throw new DataSourceException(e);
    } finally {
      checkInSqlConnection(tcontext, c);
    }
    return caps;
  }

  private static void putIfAbsent(Map<String, Object> caps, String key, boolean value) {
    if (!caps.containsKey(key))
      caps.put(key, String.valueOf(value));
  }
}
