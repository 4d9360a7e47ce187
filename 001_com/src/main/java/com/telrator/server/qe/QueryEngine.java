package com.telrator.server.qe;

import com.telrator.cdms.services.parser.Command;
import com.telrator.cdms.services.parser.DdlStatement;
import com.telrator.cdms.services.parser.IUDCommand;
import com.telrator.cdms.services.parser.ParserImpl;
import com.telrator.cdms.services.parser.QuestionLiteral;
import com.telrator.cdms.services.parser.QuestionLiteralCollectorCommandVisitor;
import com.telrator.cdms.services.parser.ResolverImpl;
import com.telrator.cdms.services.parser.QueryExpression;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.server.ddl.DDLEngine;
import com.telrator.server.qe.physical.DmlExecutor;
import com.telrator.server.qe.physical.SetOperationExecutor;
import com.telrator.server.qe.util.QEDataSourceMetaInfo;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.TransactionContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The query engine: it parses and resolves SQL, prepares statements and runs them for the SQL
 * requests. Parsed statements are kept by their text (the query plan cache) and prepared
 * statements by text and parameter types for the session and repository version that prepared
 * them, each copied for every use.
 */
public class QueryEngine {
  private static Logger logger = Logger.getLogger(QueryEngine.class);
  private static final QueryEngine instance = new QueryEngine();

  private final Map<String, Command> planCache = new ConcurrentHashMap<String, Command>();
  private final Map<String, QEPreparedStatement> preparedCache = new ConcurrentHashMap<String, QEPreparedStatement>();

  private QueryEngine() {
  }

  public static QueryEngine getInstance() {
    return instance;
  }

  public static QueryExecutionContext createQueryExecutionContext() {
    return new QueryExecutionContext();
  }

  /** The meta info of the data source at the path. */
  public static QEDataSourceMetaInfo getDataSourceMetaInfo(String dataSourcePath, TransactionContext tcontext) {
    Resource ds = tcontext.getRepositoryConnection().getResource(new Path(dataSourcePath), (short) 8);
    if (ds == null)
      throw new QueryEngineException(1900322, dataSourcePath);
    QueryExecutionContext qec = createQueryExecutionContext();
    qec.setTransactionContext(tcontext);
    return new QEDataSourceMetaInfo(ds.getId(), qec);
  }

  /** A fresh copy of the parsed statement. */
  Command parse(String sql) {
    Command cmd = planCache.get(sql);
    if (cmd == null) {
      try {
        cmd = ParserImpl.parseSql(sql);
      } catch (Exception e) {
        throw CompositeRuntimeException.rethrow(e);
      }
      planCache.put(sql, cmd);
    }
    return cmd.cloneCommand();
  }

  Command parseAndResolve(String sql, TransactionContext tcontext) {
    Command cmd = parse(sql);
    resolve(cmd, tcontext, false);
    return cmd;
  }

  /**
   * Resolves the statement for the transaction's session. Columns the user may not read resolve
   * to NULL, instead of failing, where the request or the transaction asks so.
   */
  void resolve(Command cmd, TransactionContext tcontext, boolean nullUnauthorizedColumns) {
    if (cmd.isResolved() || cmd instanceof DdlStatement)
      return;
    try {
      ResolverImpl resolver = new ResolverImpl(tcontext);
      resolver.nullUnauthorizedColumns = nullUnauthorizedColumns || tcontext.shouldNullUnauthorizedColumns();
      cmd.resolve(resolver);
    } catch (Exception e) {
      throw CompositeRuntimeException.rethrow(e);
    }
  }

  public QEPreparedStatement prepareStatement(TransactionContext tcontext, String sql, Integer guaranteedConnId,
      DataType[] paramTypes) {
    StringBuilder key = new StringBuilder(sql).append('\u0000').append(guaranteedConnId);
    for (int i = 0; paramTypes != null && i < paramTypes.length; i++)
      key.append('\u0000').append(paramTypes[i] == null ? "?" : paramTypes[i].getName());
    QEPreparedStatement ps = preparedCache.get(key.toString());
    if (ps == null || ps.isClosed() || ps.getSessionId() != tcontext.getSession().getId()
        || ps.getCid() != tcontext.getRepositoryConnection().getCid()) {
      ps = new QEPreparedStatement(tcontext, sql, guaranteedConnId, paramTypes);
      preparedCache.put(key.toString(), ps);
    }
    return ps;
  }

  /** The types of the statement's parameters (?), in their order. */
  public RecordDataType parseParams(int dataSourceId, TransactionContext tcontext, String sql) {
    Command cmd = QEPreparedStatement.parseAndResolve(sql, tcontext, dataSourceId, null);
    QuestionLiteralCollectorCommandVisitor visitor = new QuestionLiteralCollectorCommandVisitor();
    cmd.accept(visitor);
    List<QuestionLiteral> params = visitor.getQuestionLiterals();
    RecordDataType type = DataTypeFactory.createProcedureDataType(null);
    for (int i = 0; i < params.size(); i++)
      type.addElement("p" + (i + 1), params.get(i).getDataType(), (byte) params.get(i).getNullable());
    return type;
  }

  /**
   * Runs a resolved statement for the request: a query gives its result, a DDL statement runs on
   * its data sources (executeUpdate runs INSERT, UPDATE and DELETE).
   */
  QueryResult execute(QueryExecutionContext qec, Command cmd, String sqlText, Value[] parameters) {
    qec.getQueryMetaInfo().setResolvedSql(cmd.toString());
    if (cmd instanceof QueryExpression)
      return new SetOperationExecutor(qec, parameters).execute((QueryExpression) cmd);
    if (cmd instanceof DdlStatement) {
      DDLEngine.executeCompositeDDL(qec.getTransactionContext(), sqlText);
      return null;
    }
    throw new QueryEngineException(1900320, cmd.getClass().getSimpleName());
  }

  /** Runs a resolved INSERT, UPDATE or DELETE; gives the number of rows affected. */
  int executeUpdate(QueryExecutionContext qec, IUDCommand cmd, Value[] parameters) {
    qec.getQueryMetaInfo().setResolvedSql(cmd.toString());
    return new DmlExecutor(qec, parameters).execute(cmd);
  }

  public void flushQueryPlanCache() {
    planCache.clear();
    if (logger.isDebug())
      logger.debug("Query plan cache flushed");
  }

  public void flushPreparedStatementCache() {
    preparedCache.clear();
    if (logger.isDebug())
      logger.debug("Prepared statement cache flushed");
  }
}
