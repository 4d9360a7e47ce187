/*
 * Runs an INSERT, UPDATE or DELETE against the connection of the table's data source in the
 * current transaction. The table comes from the transaction's repository connection. Values are
 * evaluated by one FunctionExecutor that carries the statement's parameters, then converted to the
 * target column's type. WHERE conditions go to the connection as the text of the parse tree. Any
 * checked exception on the way is rethrown unchecked through CompositeRuntimeException.
 */
package com.telrator.server.qe.physical;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.cdms.services.parser.CollectColumnsSelectableVisitor;
import com.telrator.cdms.services.parser.Delete;
import com.telrator.cdms.services.parser.IUDCommand;
import com.telrator.cdms.services.parser.Insert;
import com.telrator.cdms.services.parser.Literal;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.Update;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryEngineException;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.qe.QueryResult;
import com.telrator.server.qe.physical.operator.Scan;
import com.telrator.server.qe.physical.util.FunctionExecutor;
import com.telrator.server.qe.physical.util.sql.BaseSqlGenerator;
import com.telrator.server.qe.util.QEDataSourceMetaInfo;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Index;
import com.telrator.server.repository.Table;
import com.telrator.server.request.TransactionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs INSERT, UPDATE and DELETE on a physical table through the connection of its data source
 * in the transaction: inserted rows come from VALUES (computed in the server) or from a query;
 * UPDATE sets values computed in the server on the rows its WHERE condition selects (row by row
 * where the values are computed from the row); DELETE removes those rows. Gives the number of
 * rows affected.
 */
public class DmlExecutor {
  private final QueryExecutionContext qec;
  private final Value[] parameters;

  public DmlExecutor(QueryExecutionContext qec, Value[] parameters) {
    this.qec = qec;
    this.parameters = parameters;
  }

  public int execute(IUDCommand cmd) {
    TransactionContext tcontext = qec.getTransactionContext();
    Table table = (Table) tcontext.getRepositoryConnection().getResource(cmd.getTable().getMetadataId());
    // The target must resolve to a table with a positive data source id; otherwise the write fails
    // with error 1900320.
    if (table == null || table.getDatasourceId() <= 0)
      throw new QueryEngineException(1900320, "write to " + cmd.getTable());
    FunctionExecutor exec = new FunctionExecutor(qec, null);
    exec.setParameters(parameters);
    try {
      // A connection the transaction already holds for this data source is reused; only without
      // one is a new one taken from the data source.
      DataSourceConnection conn = tcontext.getConnection(table.getDatasourceId());
      if (conn == null) {
        DataSource ds = tcontext.getDataSource(table.getDatasourceId());
        conn = ds.getDataSourceConnection(tcontext);
      }
      if (cmd instanceof Insert)
        return insert((Insert) cmd, table, conn, exec);
      if (cmd instanceof Update) {
        Update u = (Update) cmd;
        int[] ids = new int[u.getColumnSize()];
        Column[] columns = new Column[ids.length];
        boolean overRow = false;
        // The visitor collects each SET value's column references. One reference means the values
        // differ per row: SET x = x + 1 goes row by row, SET x = 5 goes in one statement.
        for (int i = 0; i < ids.length; i++) {
          columns[i] = table.getColumn(u.getColumn(i).getName());
          ids[i] = columns[i].getId();
          CollectColumnsSelectableVisitor v = new CollectColumnsSelectableVisitor();
          u.getValue(i).accept(v);
          overRow |= v.columnSize() > 0;
        }
        // A null condition means no WHERE, so every row is affected.
        String where = u.hasWhereNode() ? u.getWherenode().toString() : null;
        if (overRow)
          return updateRows(u, table, columns, ids, where, conn, exec);
        // The values reference no columns here, so they are evaluated over an empty row.
        return conn.update(table.getId(), where, ids, values(u, columns, exec, new Value[0]));
      }
      Delete d = (Delete) cmd;
      return conn.delete(table.getId(), d.hasWhereNode() ? d.getWherenode().toString() : null);
    } catch (Exception e) {
      throw CompositeRuntimeException.rethrow(e);
    }
  }

  /**
   * Evaluates each SET value over the given row and converts it to its column's type, in the order
   * of columns.
   */
  private Value[] values(Update u, Column[] columns, FunctionExecutor exec, Value[] row) {
    Value[] values = new Value[columns.length];
    for (int i = 0; i < values.length; i++)
      values[i] = convert(exec.evaluate(u.getValue(i), row), columns[i]);
    return values;
  }

  /**
   * An UPDATE whose values are computed from the row: the rows its WHERE condition selects are
   * read, and each is updated with its own values, found by its primary key (by all its columns
   * when the table has none).
   */
  private int updateRows(Update u, Table table, Column[] columns, int[] ids, String where,
      DataSourceConnection conn, FunctionExecutor exec) throws Exception {
    // final so the RowLayout below can read it.
    final Column[] all = table.getColumns();
    BaseSqlGenerator gen = new BaseSqlGenerator(new QEDataSourceMetaInfo(table.getDatasourceId(), qec), qec);
    StringBuilder sql = new StringBuilder("SELECT ");
    // The SELECT lists every column in table order, so index i of a scanned row is column all[i].
    for (int i = 0; i < all.length; i++)
      sql.append(i > 0 ? ", " : "").append(gen.getDelimitedIdentifierForColumn(all[i].getName()));
    sql.append(" FROM ").append(gen.getTableSql(u.getTable())).append(where == null ? "" : " WHERE " + where);
    List<Value[]> rows = new ArrayList<Value[]>();
    Scan scan = new Scan(qec, conn.getDataSource(), sql.toString());
    try {
      // A fresh array for each row, since each is kept. All rows are read and the scan closed
      // before any update runs.
      for (Value[] row = scan.createValueArray(); scan.next(row); row = scan.createValueArray())
        rows.add(row);
    } finally {
      scan.close();
    }
    // Column references in the SET values are matched to scanned positions by name, ignoring case;
    // an unknown name gives -1.
    exec.setRowLayout(new FunctionExecutor.RowLayout() {
      public int indexOf(com.telrator.cdms.services.parser.Column column) {
        for (int i = 0; i < all.length; i++) {
          if (all[i].getName().equalsIgnoreCase(column.getName()))
            return i;
        }
        return -1;
      }
    });
    Index pk = table.getPrimaryKey();
    List<Integer> key = new ArrayList<Integer>();
    // Key positions follow table order: columns (a, b, c) with primary key (c, a) give key [0, 2].
    // Without a primary key every column is part of the key.
    for (int i = 0; i < all.length; i++) {
      for (int k = 0; pk != null && k < pk.getNumColumns(); k++) {
        if (pk.getColumnName(k).equalsIgnoreCase(all[i].getName()))
          key.add(i);
      }
      if (pk == null)
        key.add(i);
    }
    int count = 0;
    Set<String> done = new HashSet<String>();
    // A row whose new key is the old key of a row not yet updated waits for that row, else that
    // row's filter would find it again and update it twice.
    Map<String, Value[]> pending = new LinkedHashMap<String, Value[]>();
    Map<String, String> next = new HashMap<String, String>();
    for (Value[] row : rows) {
      Value[] set = values(u, columns, exec, row);
      // after is the row as it will be once the SET values are applied.
      Value[] after = row.clone();
      for (int c = 0; c < columns.length; c++) {
        for (int i = 0; i < all.length; i++) {
          if (all[i].getName().equalsIgnoreCase(columns[c].getName()))
            after[i] = set[c];
        }
      }
      // filter finds the row by the WHERE plus its old key values, and to finds it by its new
      // ones; a null key value becomes IS NULL. With WHERE x > 0 and key id = 3 the filter is "(x
      // > 0) AND id = 3".
      StringBuilder filter = new StringBuilder(where == null ? "" : "(" + where + ")");
      StringBuilder to = new StringBuilder(filter);
      for (int i : key) {
        filter.append(filter.length() > 0 ? " AND " : "").append(gen.getDelimitedIdentifierForColumn(all[i].getName()))
            .append(row[i].isNull() ? " IS NULL" : " = " + gen.getLiteralSelectableSql(new Literal(row[i])));
        to.append(to.length() > 0 ? " AND " : "").append(gen.getDelimitedIdentifierForColumn(all[i].getName()))
            .append(after[i].isNull() ? " IS NULL" : " = " + gen.getLiteralSelectableSql(new Literal(after[i])));
      }
      // Rows with the same key values give the same filter, and one update already reaches all of
      // them, so only the first is kept.
      if (!done.add(filter.toString()))
        continue;
      pending.put(filter.toString(), set);
      next.put(filter.toString(), to.toString());
    }
    while (!pending.isEmpty()) {
      Set<String> chain = new LinkedHashSet<String>();
      // Follows each filter to the filter its row will match after its update, while that one is
      // still pending. chain.add stops the walk at a filter seen before.
      for (String f = pending.keySet().iterator().next(); pending.containsKey(f) && chain.add(f); f = next.get(f))
        ;
      List<String> order = new ArrayList<String>(chain);
      // Updating the chain from its end moves each row off its old key before another row moves
      // onto it. With id 1→2 and 2→3, the row with id 2 goes first, then the row with id 1.
      for (int c = order.size() - 1; c >= 0; c--)
        count += conn.update(table.getId(), order.get(c), ids, pending.remove(order.get(c)));
    }
    return count;
  }

  private int insert(Insert insert, Table table, DataSourceConnection conn, FunctionExecutor exec) throws Exception {
    Column[] columns;
    // Named columns in the given order; otherwise all of the table's columns in table order, which
    // the VALUES or query must match.
    if (insert.hasColumns()) {
      List<com.telrator.cdms.services.parser.Column> named = insert.getColumns();
      columns = new Column[named.size()];
      for (int i = 0; i < columns.length; i++)
        columns[i] = table.getColumn(named.get(i).getName());
    } else {
      columns = table.getColumns();
    }
    int[] ids = new int[columns.length];
    for (int i = 0; i < ids.length; i++)
      ids[i] = columns[i].getId();
    if (insert.hasQueryExpression()) {
      QueryResult rows = new SetOperationExecutor(qec, parameters).execute(insert.getQueryExpression());
      try {
        // The query's rows go to the connection as a cursor and are closed afterwards, even when
        // the insert fails.
        return conn.insert(table.getId(), ids, rows);
      } finally {
        rows.close();
      }
    }
    int count = 0;
    // Each VALUES row is evaluated over an empty row, converted, and inserted on its own; the
    // counts are summed.
    for (List<Selectable> row : insert.getValues()) {
      Value[] values = new Value[ids.length];
      for (int i = 0; i < values.length; i++)
        values[i] = convert(exec.evaluate(row.get(i), new Value[0]), columns[i]);
      count += conn.insert(table.getId(), ids, values);
    }
    return count;
  }

  /**
   * The result is a new value of the column's type. How the value converts is left to copyFrom.
   */
  private static Value convert(Value v, Column c) {
    Value out = c.getDataType().createValue();
    out.copyFrom(v);
    return out;
  }
}
