package com.telrator.server.qe;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.services.parser.Command;
import com.telrator.cdms.services.parser.DdlStatement;
import com.telrator.cdms.services.parser.IUDCommand;
import com.telrator.cdms.services.parser.QueryExpression;
import com.telrator.cdms.services.parser.ResolverFullyQualified;
import com.telrator.cdms.services.parser.Select;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.Table;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.qe.physical.SelectExecutor;
import com.telrator.server.qe.physical.operator.Scan;
import com.telrator.server.qe.topology.SelectPTree;
import com.telrator.server.repository.Index;
import com.telrator.server.request.AbstractSqlRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A SQL statement run by the query engine: from its text, a parsed command, a parsed topology
 * or a prepared statement with parameter values. The text is parsed at once unless processing is
 * deferred, and the statement resolved when first needed; execute runs it, after which a query's
 * rows are read from getResultCursor. Text given for a physical data source is that source's own
 * SQL (native SQL): it is not parsed, and runs on the source as it is.
 */
public class QESqlRequest extends AbstractSqlRequest {
  private Command command;
  private QEPreparedStatement preparedStatement;
  private Value[] parameterValues;
  private boolean preparedRequest;
  private boolean nullUnauthorizedColumns;
  private QueryExecutionContext qec;
  private QueryResult result;
  private int numRowsAffected = -1;
  private DataSource nativeSource;

  public QESqlRequest(Request parentRequest, TransactionContext tcontext, int dataSourceId, boolean isInternal,
      String sql, boolean deferProcessing) {
    super(parentRequest, tcontext, dataSourceId, isInternal, sql);
    nativeSource = physicalSource(tcontext, dataSourceId);
    if (!deferProcessing && nativeSource == null)
      command = QueryEngine.getInstance().parse(sql);
  }

  /** The data source of the id that the request was given, when it is a physical one; else null. */
  private static DataSource physicalSource(TransactionContext tcontext, int dataSourceId) {
    if (dataSourceId < 0)
      return null;
    try {
      DataSource ds = tcontext.getDataSource(dataSourceId);
      return ds != null && ds.isPhysical() ? ds : null;
    } catch (Exception e) {
      throw CompositeRuntimeException.rethrow(e);
    }
  }

  /** Native SQL that gives rows. */
  private boolean isNativeQuery() {
    return sqlText.trim().matches("(?is)(select|with|show|values|describe|explain|\\().*");
  }

  public QESqlRequest(Request parentRequest, TransactionContext tcontext, int dataSourceId, boolean isInternal,
      Command cmd) {
    super(parentRequest, tcontext, dataSourceId, isInternal, cmd.toString());
    this.command = cmd;
  }

  public QESqlRequest(Request parentRequest, TransactionContext tcontext, int dataSourceId, boolean isInternal,
      String sql, SelectPTree plan, boolean preparedStatement) {
    super(parentRequest, tcontext, dataSourceId, isInternal, sql);
    this.command = plan == null ? null : plan.getQuery();
    this.preparedRequest = preparedStatement;
  }

  public QESqlRequest(Request parentRequest, TransactionContext tcontext, int dataSourceId, boolean isInternal,
      QEPreparedStatement preparedStatement, Value[] values) {
    super(parentRequest, tcontext, dataSourceId, isInternal, preparedStatement.getSql());
    this.preparedStatement = preparedStatement;
    this.parameterValues = values;
    this.preparedRequest = true;
  }

  /**
   * The resolved statement, parsed and resolved on first use. Given a data source (a published
   * database), its names resolve within that data source.
   */
  private synchronized Command getCommand() {
    if (nativeSource != null)
      return null;
    if (command == null) {
      command = preparedStatement != null ? preparedStatement.getCommand()
          : QueryEngine.getInstance().parse(sqlText);
    }
    if (dataSourceId >= 0 && !command.isResolved() && !(command instanceof DdlStatement)) {
      try {
        ResolverFullyQualified resolver = new ResolverFullyQualified(tcontext, dataSourceId);
        resolver.nullUnauthorizedColumns = nullUnauthorizedColumns || tcontext.shouldNullUnauthorizedColumns();
        command.resolve(resolver);
      } catch (Exception e) {
        throw CompositeRuntimeException.rethrow(e);
      }
    }
    QueryEngine.getInstance().resolve(command, tcontext, nullUnauthorizedColumns);
    return command;
  }

  public void execute() {
    startWork();
    try {
      qec = QueryEngine.createQueryExecutionContext();
      qec.setRequest(this);
      Command cmd = getCommand();
      if (nativeSource != null && isNativeQuery()) {
        Scan scan = new Scan(qec, nativeSource, sqlText);
        result = new QueryResult(qec, scan, scan, true, new ArrayList<QueryPlanNode>(
            Collections.singletonList(scan.getPlanNode())), new int[] {nativeSource.getId()});
      } else if (nativeSource != null) {
        try {
          numRowsAffected = nativeSource.getDataSourceConnection(tcontext).execute(sqlText);
        } catch (Exception e) {
          throw CompositeRuntimeException.rethrow(e);
        }
      } else if (cmd instanceof IUDCommand) {
        numRowsAffected = QueryEngine.getInstance().executeUpdate(qec, (IUDCommand) cmd, parameterValues);
      } else {
        result = QueryEngine.getInstance().execute(qec, cmd, sqlText, parameterValues);
        numRowsAffected = result == null ? 0 : -1;
      }
      setStatus(REQUEST_STATUS_COMPLETED);
    } catch (RuntimeException e) {
      exception = e;
      setStatus(REQUEST_STATUS_FAILED);
      internalClose(REQUEST_STATUS_FAILED);
      throw e;
    }
  }

  public TableCursor getResultCursor() {
    testClosed();
    return result;
  }

  public int getNumRowsAffected() {
    return numRowsAffected;
  }

  /**
   * Sets the row count of a query whose rows were read by other means than its result cursor
   * (as parallel cache loading does): its stats then show this count.
   */
  public void setSyntheticRowCount(int rowCount) {
    if (result != null && !result.getPlanNodes().isEmpty())
      result.getPlanNodes().get(0).setNumRows(rowCount);
  }

  public boolean usedQueryCache() {
    return false;
  }

  public boolean isSelect() {
    return nativeSource != null ? isNativeQuery() : getCommand() instanceof QueryExpression;
  }

  public boolean isDdl() {
    return getCommand() instanceof DdlStatement;
  }

  public boolean isPrepared() {
    return preparedRequest;
  }

  public void setNullUnauthorizedColumns(boolean nullUnauthorizedColumns) {
    this.nullUnauthorizedColumns = nullUnauthorizedColumns;
  }

  /** The ids of the data sources that the statement reads or writes; null when not known. */
  public Set<Integer> getDataSourceIds() {
    Command cmd = getCommand();
    if (cmd instanceof QueryExpression) {
      Set<Integer> ids = new LinkedHashSet<Integer>(SelectExecutor.getDataSourceIds((QueryExpression) cmd));
      return ids.contains(-1) ? null : ids;
    }
    if (cmd instanceof IUDCommand) {
      Set<Integer> ids = new LinkedHashSet<Integer>();
      ids.add(((IUDCommand) cmd).getTable().getDatasourceMetaDataId());
      return ids;
    }
    return null;
  }

  /**
   * The positions in the result of the columns of a unique key of the one table a query reads
   * (its primary key, else its first unique index), when every column of that key is
   * selected as is; null otherwise. With oneBased, positions count from 1.
   */
  public Integer[] getInferredKeyColumnIndices(boolean oneBased) {
    Command cmd = getCommand();
    if (!(cmd instanceof Select) || ((Select) cmd).tableSize() != 1 || !(((Select) cmd).getTableRef(0) instanceof Table))
      return null;
    Select select = (Select) cmd;
    com.telrator.server.repository.Table table = (com.telrator.server.repository.Table)
        tcontext.getRepositoryConnection().getResource(select.getTableRef(0).getMetadataId());
    Selectable[] items = select.getSelectables();
    Index best = table.getPrimaryKey();
    if (best == null && table.getIndexes() != null) {
      for (Index index : table.getIndexes()) {
        if (index.isUnique()) {
          best = index;
          break;
        }
      }
    }
    if (best == null)
      return null;
    List<Integer> positions = new ArrayList<Integer>();
    for (int c = 0; c < best.getNumColumns(); c++) {
      int found = -1;
      for (int i = 0; i < items.length && found < 0; i++) {
        if (items[i] instanceof com.telrator.cdms.services.parser.Column
            && ((com.telrator.cdms.services.parser.Column) items[i]).getName().equalsIgnoreCase(best.getColumnName(c)))
          found = i;
      }
      if (found < 0)
        return null;
      positions.add(oneBased ? found + 1 : found);
    }
    return positions.toArray(new Integer[positions.size()]);
  }

  public QueryStats getQueryStats() {
    if (result == null)
      return new QueryStats(this);
    return new QueryStats(result, getStartTime(), 0);
  }

  public String getRequestType() {
    return "SQL";
  }

  public void cancel() {
    try {
      if (result != null)
        result.cancel();
    } finally {
      finishCancel();
    }
  }

  public void close(int newStatus) {
    synchronized (this) {
      if (isClosed() || getStatus() == REQUEST_STATUS_CLOSING)
        return;
      setStatus(REQUEST_STATUS_CLOSING);
    }
    internalClose(newStatus);
  }

  private void internalClose(int newStatus) {
    setStatus(REQUEST_STATUS_CLOSING);
    if (result != null)
      result.close();
    finishClose(newStatus);
  }
}
