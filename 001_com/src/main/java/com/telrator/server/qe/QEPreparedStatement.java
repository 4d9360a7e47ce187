package com.telrator.server.qe;

import com.telrator.cdms.services.parser.Command;
import com.telrator.cdms.services.parser.DdlStatement;
import com.telrator.cdms.services.parser.QueryExpression;
import com.telrator.cdms.services.parser.QuestionLiteral;
import com.telrator.cdms.services.parser.QuestionLiteralCollectorCommandVisitor;
import com.telrator.cdms.services.parser.ResolverFullyQualified;
import com.telrator.cdms.services.parser.ResolverImpl;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.server.request.TransactionContext;

/**
 * A statement parsed and resolved once, to be run with new parameter values each time: it knows
 * whether it is a query and the row type of its result.
 */
public class QEPreparedStatement {
  private final String sql;
  private final Integer guaranteedConnId;
  private final DataType[] parameterTypes;
  private final int cid;
  private final long sessionId;
  private Command command;
  private RecordDataType resultType;

  QEPreparedStatement(TransactionContext tcontext, String sql, Integer guaranteedConnId, DataType[] parameterTypes) {
    this.sql = sql;
    this.guaranteedConnId = guaranteedConnId;
    this.parameterTypes = parameterTypes;
    this.cid = tcontext.getRepositoryConnection().getCid();
    this.sessionId = tcontext.getSession().getId();
    this.command = parseAndResolve(sql, tcontext, guaranteedConnId, parameterTypes);
    if (command instanceof QueryExpression) {
      resultType = DataTypeFactory.createTableDataType(null);
      Selectable[] items = ((QueryExpression) command).getSelectables();
      for (int i = 0; i < items.length; i++) {
        String name = items[i].hasAlias() ? items[i].getAlias() : items[i].getName();
        resultType.addElement(name == null ? "col" + (i + 1) : name, items[i].getDataType(), (byte) 1);
      }
    }
  }

  /**
   * Resolves a statement with '?' parameters in the resolver's phases for prepared statements:
   * bind positions (-1), tables and views (0), the parameters' types guessed from where they
   * stand (3), the types the client gave put over the guesses, then the rest (1).
   */
  static Command parseAndResolve(String sql, TransactionContext tcontext, Integer dataSourceId, DataType[] parameterTypes) {
    Command cmd = QueryEngine.getInstance().parse(sql);
    if (cmd instanceof DdlStatement)
      return QueryEngine.getInstance().parseAndResolve(sql, tcontext);
    try {
      ResolverImpl resolver = dataSourceId != null && dataSourceId >= 0 ? new ResolverFullyQualified(tcontext, dataSourceId)
          : new ResolverImpl(tcontext);
      resolver.nullUnauthorizedColumns = tcontext.shouldNullUnauthorizedColumns();
      for (int phase : new int[] {-1, 0, 3}) {
        resolver.setPhase(phase);
        cmd.resolve(resolver);
      }
      QuestionLiteralCollectorCommandVisitor params = new QuestionLiteralCollectorCommandVisitor();
      params.setCollectTrueQuestionLiterals(true);
      cmd.accept(params);
      for (QuestionLiteral q : params.getQuestionLiterals()) {
        int i = q.getBindPosition() - 1;
        if (parameterTypes != null && i >= 0 && i < parameterTypes.length)
          q.setBestGuess(parameterTypes[i]);
      }
      resolver.setPhase(1);
      cmd.resolve(resolver);
    } catch (Exception e) {
      throw CompositeRuntimeException.rethrow(e);
    }
    return cmd;
  }

  public String getSql() {
    return sql;
  }

  public Integer getGuaranteedConnId() {
    return guaranteedConnId;
  }

  /** The id of the repository connection that the statement was resolved against. */
  public int getCid() {
    return cid;
  }

  /** The id of the session that the statement was resolved for, with its rights. */
  long getSessionId() {
    return sessionId;
  }

  public DataType[] getParameterTypes() {
    return parameterTypes;
  }

  /** A copy of the resolved statement for one execution. */
  public Command getCommand() {
    if (command == null)
      throw new QueryEngineException(1900402);
    return command.cloneCommand();
  }

  public boolean isSelect() {
    return command instanceof QueryExpression;
  }

  /** The row type of the result of a query; null for any other statement. */
  public RecordDataType getResultCursorDataType() {
    return resultType;
  }

  public void close() {
    command = null;
  }

  /** Closed by one of its users: the cache makes it anew. */
  boolean isClosed() {
    return command == null;
  }
}
