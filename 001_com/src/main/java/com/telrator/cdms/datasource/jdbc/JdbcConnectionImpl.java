package com.telrator.cdms.datasource.jdbc;

import com.telrator.cdms.datasource.AbstractConnection;
import com.telrator.cdms.datasource.ConnectionTableCursor;
import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.IafException;
import com.telrator.cdms.datasource.PreparedWork;
import com.telrator.common.logging.Logger;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Table;
import com.telrator.server.request.TransactionContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The transaction's connection to a JDBC data source: one physical connection from the data
 * source's pool, out of auto-commit, committed or rolled back with the transaction and checked
 * back in when closed.
 */
public class JdbcConnectionImpl extends AbstractConnection implements JdbcConstants {

  private static Logger logger = Logger.getLogger(JdbcConnectionImpl.class);

  private Connection sqlConn;

  public JdbcConnectionImpl(JdbcDataSource ds, TransactionContext tcontext) {
    super(ds, tcontext);
  }

  private JdbcDataSource getJdbcDataSource() {
    return (JdbcDataSource) ds;
  }

  @Override
  protected void init() throws IafException {
    try {
      sqlConn = getJdbcDataSource().checkOutSqlConnection(tcontext);
      sqlConn.setAutoCommit(false);
    } catch (DataSourceException e) {
      throw new IafException(e);
    } catch (SQLException e) {
      throw new IafException(e);
    }
    super.init();
  }

  @Override
  public Object getPhysicalDataSourceConnection() {
    return sqlConn;
  }

  @Override
  public TableCursor fetch(String nativeStatement, RecordDataType dataType) throws IafException {
    checkClosed();
    return query(sqlConn, nativeStatement, dataType, false);
  }

  @Override
  public TableCursor fetchInSeparateTxn(String nativeStatement, RecordDataType dataType) throws IafException {
    checkClosed();
    try {
      return query(getJdbcDataSource().checkOutSqlConnection(tcontext), nativeStatement, dataType, true);
    } catch (DataSourceException e) {
      throw new IafException(e);
    }
  }

  private TableCursor query(Connection c, String sql, RecordDataType dataType, boolean checkIn) throws IafException {
    if (logger.isDebug())
      logger.debug("fetch: " + sql);
    Statement s = null;
    try {
      s = c.createStatement();
      ResultSet rs = s.executeQuery(sql);
      if (dataType == null)
        dataType = buildDataType(rs.getMetaData());
      return new ResultSetCursor(c, s, rs, dataType, checkIn);
    } catch (SQLException e) {
      JdbcConnectionImpl.close(s);
      if (checkIn)
        checkIn(c);
      throw new IafException(e);
    }
  }

  /** A query with parameters (?) on the transaction's connection; the cursor of its fetch closes the statement. */
  @Override
  public PreparedWork prepareWork(String nativeStatement, RecordDataType dataType) throws IafException {
    checkClosed();
    if (logger.isDebug())
      logger.debug("prepare: " + nativeStatement);
    try {
      return new Work(nativeStatement, sqlConn.prepareStatement(nativeStatement), dataType);
    } catch (SQLException e) {
      throw new IafException(e);
    }
  }

  @Override
  public int execute(String nativeStatement) throws IafException {
    checkClosed();
    return execute(sqlConn, nativeStatement);
  }

  @Override
  public int executeInSeparateTxn(String nativeStatement, boolean autocommit) throws IafException {
    checkClosed();
    Connection c;
    try {
      c = getJdbcDataSource().checkOutSqlConnection(tcontext);
    } catch (DataSourceException e) {
      throw new IafException(e);
    }
    boolean done = false;
    try {
      c.setAutoCommit(autocommit);
      int count = execute(c, nativeStatement);
      if (!autocommit)
        c.commit();
      done = true;
      return count;
    } catch (SQLException e) {
      throw new IafException(e);
    } finally {
      if (!done && !autocommit) {
        try {
          c.rollback();
        } catch (SQLException e) {
          logger.log(e);
        }
      }
      try {
        c.setAutoCommit(true);
      } catch (SQLException e) {
        logger.log(e);
      }
      checkIn(c);
    }
  }

  private int execute(Connection c, String sql) throws IafException {
    if (logger.isDebug())
      logger.debug("execute: " + sql);
    Statement s = null;
    try {
      s = c.createStatement();
      return s.executeUpdate(sql);
    } catch (SQLException e) {
      throw new IafException(e);
    } finally {
      JdbcConnectionImpl.close(s);
    }
  }

  @Override
  public int insert(int tableId, int[] columnIds, Value[] values) throws IafException {
    checkClosed();
    Column[] columns = getColumns(getTable(tableId), columnIds);
    return executeUpdate(insertSql(tableId, columns), columns, values);
  }

  private String insertSql(int tableId, Column[] columns) throws IafException {
    StringBuilder sql = new StringBuilder("INSERT INTO ").append(nativeName(getTable(tableId))).append(" (");
    StringBuilder marks = new StringBuilder();
    for (int i = 0; i < columns.length; i++) {
      sql.append(i > 0 ? ", " : "").append(quote(columns[i].getName()));
      marks.append(i > 0 ? ", ?" : "?");
    }
    return sql.append(") VALUES (").append(marks).append(")").toString();
  }

  /** Inserts the rows of the cursor on a connection of its own, committed when all are in. */
  @Override
  public int insertInSeparateTxn(int tableId, int[] columnIds, TableCursor tds) throws IafException {
    checkClosed();
    Column[] columns = getColumns(getTable(tableId), columnIds);
    String sql = insertSql(tableId, columns);
    Connection c;
    try {
      c = getJdbcDataSource().checkOutSqlConnection(tcontext);
    } catch (DataSourceException e) {
      throw new IafException(e);
    }
    PreparedStatement ps = null;
    try {
      c.setAutoCommit(false);
      ps = c.prepareStatement(sql);
      Value[] row = tds.createValueArray();
      int count = 0;
      while (tds.next(row)) {
        for (int i = 0; i < columns.length; i++)
          setParameter(ps, i + 1, row[i], columns[i].getDataType());
        count += ps.executeUpdate();
      }
      c.commit();
      incrDsChangeCnt();
      return count;
    } catch (SQLException e) {
      try {
        c.rollback();
      } catch (SQLException e2) {
        logger.log(e2);
      }
      throw new IafException(e);
    } finally {
      close(ps);
      tds.close();
      try {
        c.setAutoCommit(true);
      } catch (SQLException e) {
        logger.log(e);
      }
      checkIn(c);
    }
  }

  @Override
  public int update(int tableId, int[] columnIds, Value[] values, String nativeFilter) throws IafException {
    checkClosed();
    Column[] columns = getColumns(getTable(tableId), columnIds);
    StringBuilder sql = new StringBuilder("UPDATE ").append(nativeName(getTable(tableId))).append(" SET ");
    for (int i = 0; i < columns.length; i++)
      sql.append(i > 0 ? ", " : "").append(quote(columns[i].getName())).append(" = ?");
    if (nativeFilter != null)
      sql.append(" WHERE ").append(nativeFilter);
    return executeUpdate(sql.toString(), columns, values);
  }

  @Override
  public int update(int tableId, String sqlText, int[] columnIds, Value[] values) throws IafException {
    return update(tableId, columnIds, values, sqlText);
  }

  @Override
  public int delete(int containerId, String nativeFilter) throws IafException {
    checkClosed();
    String sql = "DELETE FROM " + nativeName(getTable(containerId));
    return execute(nativeFilter == null ? sql : sql + " WHERE " + nativeFilter);
  }

  private int executeUpdate(String sql, Column[] columns, Value[] values) throws IafException {
    if (logger.isDebug())
      logger.debug("execute: " + sql);
    PreparedStatement ps = null;
    try {
      ps = sqlConn.prepareStatement(sql);
      for (int i = 0; i < values.length; i++)
        setParameter(ps, i + 1, values[i], columns[i].getDataType());
      incrDsChangeCnt();
      return ps.executeUpdate();
    } catch (SQLException e) {
      throw new IafException(e);
    } finally {
      close(ps);
    }
  }

  /** The table's path below the data source, each part quoted, joined with dots. */
  private String nativeName(Table table) throws IafException {
    String[] parts = table.getPath().toStringArray();
    int skip = ds.getPath().toStringArray().length;
    StringBuilder name = new StringBuilder();
    for (int i = skip; i < parts.length; i++) {
      if (parts[i].length() > 0)
        name.append(name.length() > 0 ? "." : "").append(quote(parts[i]));
    }
    return name.toString();
  }

  private String quote(String identifier) throws IafException {
    try {
      String q = sqlConn.getMetaData().getIdentifierQuoteString();
      q = q == null || q.trim().length() == 0 ? "" : q.trim();
      return q + identifier.replace(q.length() > 0 ? q : "\u0000", q + q) + q;
    } catch (SQLException e) {
      throw new IafException(e);
    }
  }

  static void setParameter(PreparedStatement ps, int index, Value value, DataType type) throws SQLException {
    if (value == null || value.isNull()) {
      ps.setNull(index, JdbcDataTypes.getJdbcType(type));
      return;
    }
    switch (value.getBaseType()) {
      case 265: ps.setLong(index, value.getLong()); break;
      case 264: ps.setDouble(index, value.getDouble()); break;
      case 263: ps.setBigDecimal(index, value.getBigDecimal()); break;
      case 259: ps.setBoolean(index, value.getBoolean()); break;
      case 261: ps.setDate(index, new java.sql.Date(value.getDate().getTime())); break;
      case 268: ps.setTime(index, value.getTime()); break;
      case 262: ps.setTimestamp(index, value.getTimestamp()); break;
      case 257:
      case 258: ps.setBytes(index, value.getByteArray()); break;
      default: ps.setString(index, value.toFullString()); break;
    }
  }

  static RecordDataType buildDataType(ResultSetMetaData md) throws SQLException {
    RecordDataType dt = DataTypeFactory.createTableDataType(null);
    dt.setNumElements(md.getColumnCount());
    for (int i = 0; i < md.getColumnCount(); i++) {
      dt.setElementName(i, md.getColumnLabel(i + 1));
      dt.setElementType(i, JdbcIntrospector.sizedType(md.getColumnType(i + 1), md.getPrecision(i + 1), md.getScale(i + 1)));
    }
    return dt;
  }

  static void readValue(ResultSet rs, int index, Value value) throws SQLException {
    switch (value.getBaseType()) {
      case 265: value.setLong(rs.getLong(index)); break;
      case 264: value.setDouble(rs.getDouble(index)); break;
      case 263: value.setBigDecimal(rs.getBigDecimal(index)); break;
      case 259: value.setBoolean(rs.getBoolean(index)); break;
      case 261: value.setDate(rs.getDate(index)); break;
      case 268: value.setTime(rs.getTime(index)); break;
      case 262: value.setTimestamp(rs.getTimestamp(index)); break;
      case 257:
      case 258: value.setByteArray(rs.getBytes(index)); break;
      default: value.setString(rs.getString(index)); break;
    }
    if (rs.wasNull())
      value.setNull();
  }

  @Override
  public void commit() throws IafException {
    super.commit();
    try {
      sqlConn.commit();
    } catch (SQLException e) {
      throw new IafException(e);
    }
  }

  @Override
  public void rollback() throws IafException {
    super.rollback();
    try {
      sqlConn.rollback();
    } catch (SQLException e) {
      throw new IafException(e);
    }
  }

  @Override
  protected void closeResources() throws IafException {
    if (sqlConn != null) {
      try {
        sqlConn.rollback();
        sqlConn.setAutoCommit(true);
      } catch (SQLException e) {
        logger.log(e);
      }
      checkIn(sqlConn);
      sqlConn = null;
    }
  }

  private void checkIn(Connection c) throws IafException {
    try {
      getJdbcDataSource().checkInSqlConnection(tcontext, c);
    } catch (DataSourceException e) {
      throw new IafException(e);
    }
  }

  private static void close(Statement s) {
    if (s != null) {
      try {
        s.close();
      } catch (SQLException e) {
        logger.log(e);
      }
    }
  }

  /** A prepared query: its parameters set, then fetched; batches and updates are not taken. */
  private class Work implements PreparedWork {
    private final String sql;
    private final PreparedStatement ps;
    private final RecordDataType dataType;

    Work(String sql, PreparedStatement ps, RecordDataType dataType) {
      this.sql = sql;
      this.ps = ps;
      this.dataType = dataType;
    }

    public void setParameter(int parameterIndex, Value value) throws IafException {
      try {
        JdbcConnectionImpl.setParameter(ps, parameterIndex, value, value.getDataType());
      } catch (SQLException e) {
        throw new IafException(e);
      }
    }

    public TableCursor executeFetch() throws IafException {
      try {
        ResultSet rs = ps.executeQuery();
        return new ResultSetCursor(sqlConn, ps, rs, dataType != null ? dataType : buildDataType(rs.getMetaData()), false);
      } catch (SQLException e) {
        close();
        throw new IafException(e);
      }
    }

    public void addBatch() throws IafException {
      throw new IafException(2900001, new Object[] {getClass().getName() + ".addBatch()"});
    }

    public int[] executeBatch() throws IafException {
      throw new IafException(2900001, new Object[] {getClass().getName() + ".executeBatch()"});
    }

    public int executeUpdate() throws IafException {
      throw new IafException(2900001, new Object[] {getClass().getName() + ".executeUpdate()"});
    }

    public void clearParameters() throws IafException {
      throw new IafException(2900001, new Object[] {getClass().getName() + ".clearParameters()"});
    }

    public DataSourceConnection getConnection() {
      return JdbcConnectionImpl.this;
    }

    public String getPreparedString() {
      return sql;
    }

    public void close() {
      JdbcConnectionImpl.close(ps);
    }
  }

  /** The rows of one result set; closing it closes the statement. */
  private class ResultSetCursor extends ConnectionTableCursor {
    private final Connection c;
    private final Statement s;
    private final ResultSet rs;
    private final boolean checkIn;

    ResultSetCursor(Connection c, Statement s, ResultSet rs, RecordDataType dt, boolean checkIn) {
      super(JdbcConnectionImpl.this, dt);
      this.c = c;
      this.s = s;
      this.rs = rs;
      this.checkIn = checkIn;
    }

    @Override
    public Object getPhysicalDataSourceConnection() {
      return c;
    }

    public boolean next(Value[] record) {
      try {
        if (closed || !rs.next()) {
          close();
          return false;
        }
        for (int i = 0; i < record.length; i++)
          readValue(rs, i + 1, record[i]);
        return true;
      } catch (SQLException e) {
        close();
        throw new com.telrator.cdms.datasource.IafRuntimeException(e);
      }
    }

    @Override
    public void cancel() {
      try {
        s.cancel();
      } catch (SQLException e) {
        logger.log(e);
      }
    }

    @Override
    protected void closeResources() {
      JdbcConnectionImpl.close(s);
      if (checkIn) {
        try {
          c.setAutoCommit(true);
          getJdbcDataSource().checkInSqlConnection(tcontext, c);
        } catch (Exception e) {
          logger.log(e);
        }
      }
    }
  }
}
