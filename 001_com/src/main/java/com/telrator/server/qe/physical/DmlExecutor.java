package com.telrator.server.qe.physical;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.cdms.services.parser.Delete;
import com.telrator.cdms.services.parser.IUDCommand;
import com.telrator.cdms.services.parser.Insert;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.Update;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryEngineException;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.qe.QueryResult;
import com.telrator.server.qe.physical.util.FunctionExecutor;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Table;
import com.telrator.server.request.TransactionContext;

import java.util.List;

/**
 * Runs INSERT, UPDATE and DELETE on a physical table through the connection of its data source
 * in the transaction: inserted rows come from VALUES (computed in the server) or from a query;
 * UPDATE sets values computed in the server on the rows its WHERE condition selects; DELETE
 * removes those rows. Gives the number of rows affected.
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
    if (table == null || table.getDatasourceId() <= 0)
      throw new QueryEngineException(1900320, "write to " + cmd.getTable());
    FunctionExecutor exec = new FunctionExecutor(qec, null);
    exec.setParameters(parameters);
    try {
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
        Value[] values = new Value[ids.length];
        for (int i = 0; i < ids.length; i++) {
          Column c = table.getColumn(u.getColumn(i).getName());
          ids[i] = c.getId();
          values[i] = convert(exec.evaluate(u.getValue(i), new Value[0]), c);
        }
        return conn.update(table.getId(), u.hasWhereNode() ? u.getWherenode().toString() : null, ids, values);
      }
      Delete d = (Delete) cmd;
      return conn.delete(table.getId(), d.hasWhereNode() ? d.getWherenode().toString() : null);
    } catch (Exception e) {
      throw CompositeRuntimeException.rethrow(e);
    }
  }

  private int insert(Insert insert, Table table, DataSourceConnection conn, FunctionExecutor exec) throws Exception {
    Column[] columns;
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
        return conn.insert(table.getId(), ids, rows);
      } finally {
        rows.close();
      }
    }
    int count = 0;
    for (List<Selectable> row : insert.getValues()) {
      Value[] values = new Value[ids.length];
      for (int i = 0; i < values.length; i++)
        values[i] = convert(exec.evaluate(row.get(i), new Value[0]), columns[i]);
      count += conn.insert(table.getId(), ids, values);
    }
    return count;
  }

  private static Value convert(Value v, Column c) {
    Value out = c.getDataType().createValue();
    out.copyFrom(v);
    return out;
  }
}
