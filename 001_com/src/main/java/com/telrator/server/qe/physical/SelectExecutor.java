package com.telrator.server.qe.physical;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.cdms.datasource.metainfo.MetaInfoConstants;
import com.telrator.cdms.function.FunctionEngine;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.PushOnlyFunction;
import com.telrator.cdms.function.aggregate.AggregateFunction;
import com.telrator.cdms.services.parser.AnalyticalFunction;
import com.telrator.cdms.services.parser.BetweenPredicate;
import com.telrator.cdms.services.parser.BinaryWhereNode;
import com.telrator.cdms.services.parser.CacheLiteral;
import com.telrator.cdms.services.parser.Column;
import com.telrator.cdms.services.parser.DerivedTable;
import com.telrator.cdms.services.parser.Function;
import com.telrator.cdms.services.parser.InPredicate;
import com.telrator.cdms.services.parser.JoinedTable;
import com.telrator.cdms.services.parser.KeepSpecificationFunction;
import com.telrator.cdms.services.parser.LeafWhereNode;
import com.telrator.cdms.services.parser.LikePredicate;
import com.telrator.cdms.services.parser.Literal;
import com.telrator.cdms.services.parser.NonJoinQueryExpression;
import com.telrator.cdms.services.parser.NullPredicate;
import com.telrator.cdms.services.parser.QueryExpression;
import com.telrator.cdms.services.parser.QuestionLiteral;
import com.telrator.cdms.services.parser.Select;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.StoredProcedure;
import com.telrator.cdms.services.parser.Table;
import com.telrator.cdms.services.parser.TableRef;
import com.telrator.cdms.services.parser.WhereNode;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.cache.CacheKey;
import com.telrator.server.cache.CacheManager;
import com.telrator.server.cursors.AggregateCursor;
import com.telrator.server.cursors.DistinctCursor;
import com.telrator.server.cursors.SeekableCursor;
import com.telrator.server.cursors.SortedCursor;
import com.telrator.server.qe.QueryEngineException;
import com.telrator.server.qe.QueryExecutionContext;
import com.telrator.server.qe.QueryPlanNode;
import com.telrator.server.qe.QueryResult;
import com.telrator.server.qe.logical.operator.Selection;
import com.telrator.server.qe.physical.operator.Scan;
import com.telrator.server.qe.physical.util.FunctionExecutor;
import com.telrator.server.qe.physical.util.sql.BaseSqlGenerator;
import com.telrator.server.qe.topology.ParseTreeVisitor;
import com.telrator.server.qe.util.FunctionCaseExpression;
import com.telrator.server.qe.util.QEDataSourceMetaInfo;
import com.telrator.server.qe.util.SelectionUtil;
import com.telrator.server.qe.util.ValueArraySortArgument;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Procedure;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.TransactionContext;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a resolved SELECT. Each table in its FROM list is read from its data source with one
 * native SQL scan of its columns (with the simple comparisons of the WHERE condition that the
 * source's capabilities support), a derived table by running its query, a procedure by calling
 * it; joined tables are joined
 * on their ON condition, and the items of the FROM list combined as their cross product. Then, in the server, the WHERE condition filters the rows, GROUP BY and the
 * aggregate functions group them (AggregateCursor; HAVING filters the groups), the select list
 * is computed with the built-in functions, and DISTINCT (DistinctCursor), ORDER BY
 * (SortedCursor), OFFSET and FETCH shape the result. Subqueries run for each row they are
 * evaluated on, their correlated columns taking the values of that row. A block with a push-only
 * function, whose tables all lie in one data source, is read from it as one statement instead
 * (see pushed).
 */
public class SelectExecutor {
  private final QueryExecutionContext qec;
  private final Select select;
  private final Value[] parameters;
  private final List<QueryPlanNode> plan = new ArrayList<QueryPlanNode>();
  private final List<Integer> dependencies = new ArrayList<Integer>();
  private final Map<TableRef, Map<String, Integer>> tableColumns = new IdentityHashMap<TableRef, Map<String, Integer>>();
  private int width;
  private final RecordDataType rowType = DataTypeFactory.createTableDataType(null);

  public SelectExecutor(QueryExecutionContext qec, Select select, Value[] parameters) {
    this.qec = qec;
    this.select = select;
    this.parameters = parameters;
  }

  /**
   * The data sources of the tables and procedures that the query reads, by id (-1 for a procedure
   * of no one data source); unsupported FROM items fail.
   */
  public static List<Integer> getDataSourceIds(QueryExpression query) {
    List<Integer> ids = new ArrayList<Integer>();
    collectDataSourceIds(query, ids);
    return ids;
  }

  private static void collectDataSourceIds(QueryExpression query, List<Integer> ids) {
    if (query instanceof NonJoinQueryExpression) {
      collectDataSourceIds(((NonJoinQueryExpression) query).getLeft(), ids);
      collectDataSourceIds(((NonJoinQueryExpression) query).getRight(), ids);
    } else {
      for (TableRef ref : ((Select) query).getTableRefList())
        collectDataSourceIds(ref, ids);
    }
  }

  private static void collectDataSourceIds(TableRef ref, List<Integer> ids) {
    if (ref instanceof JoinedTable) {
      collectDataSourceIds(((JoinedTable) ref).getLeft(), ids);
      collectDataSourceIds(((JoinedTable) ref).getRight(), ids);
    } else if (ref instanceof DerivedTable) {
      collectDataSourceIds(((DerivedTable) ref).getQueryExpression(), ids);
    } else if (ref instanceof Table) {
      ids.add(ref.getDatasourceMetaDataId());
    } else if (ref instanceof StoredProcedure) {
      ids.add(ref.getDatasourceMetaDataId() > 0 ? ref.getDatasourceMetaDataId() : -1);
    } else {
      throw new QueryEngineException(1900320, "FROM item " + ref);
    }
  }

  public QueryResult execute() {
    setCacheKey();
    QueryPlanNode root = new QueryPlanNode("SELECT", select);
    plan.add(root);
    QueryResult direct = scanOnly(root);
    if (direct != null)
      return direct;
    FunctionExecutor exec = new FunctionExecutor(qec, null);
    exec.setParameters(parameters);
    exec.setRowLayout(new FunctionExecutor.RowLayout() {
      public int indexOf(Column column) {
        return columnIndex(column);
      }
    });
    ParseTreeVisitor ptv = new ParseTreeVisitor();
    Selectable[] items = select.getSelectables();
    for (int i = 0; i < items.length; i++) {
      items[i] = ptv.correctSelectable(items[i]);
      SelectionUtil.setSelectionInCaseExpressions(items[i], qec);
    }
    Map<Selectable, Integer> presetIndexes = new IdentityHashMap<Selectable, Integer>();
    List<Value[]> rows = pushed(items, presetIndexes, exec);
    boolean pushed = rows != null;
    if (!pushed)
      rows = readTables();

    if (select.hasWherenode() && !pushed)
      rows = filter(rows, select.getWherenode(), exec);

    List<Function> aggregates = new ArrayList<Function>();
    for (Selectable s : items)
      collectAggregates(s, aggregates);
    if (select.hasHavingnode())
      for (Selectable s : SelectionUtil.getSelectables(select.getHavingnode()))
        collectAggregates(s, aggregates);
    for (int j = 0; j < select.getOrderBySize(); j++)
      collectAggregates(select.getOrderBySelectable(j), aggregates);
    if (!pushed && (select.hasGroupBy() || !aggregates.isEmpty()))
      rows = group(rows, aggregates, exec, presetIndexes);

    int orderSize = select.getOrderBySize();
    RecordDataType type = DataTypeFactory.createTableDataType(null);
    RecordDataType keyedType = DataTypeFactory.createTableDataType(null);
    for (int i = 0; i < items.length; i++) {
      String name = items[i].hasAlias() ? items[i].getAlias() : items[i].getName();
      type.addElement(name == null ? "col" + (i + 1) : name, items[i].getDataType(), (byte) 1);
      keyedType.addElement(name == null ? "col" + (i + 1) : name, items[i].getDataType(), (byte) 1);
    }
    for (int j = 0; j < orderSize; j++)
      keyedType.addElement("key" + j, orderKeyType(select.getOrderBySelectable(j), items), (byte) 1);

    List<Value[]> out = new ArrayList<Value[]>();
    Selection having = select.hasHavingnode() && !pushed ? selection(select.getHavingnode(), exec) : null;
    try {
    for (Value[] row : rows) {
      if (!presetIndexes.isEmpty()) {
        Map<Selectable, Value> presets = new IdentityHashMap<Selectable, Value>();
        for (Map.Entry<Selectable, Integer> e : presetIndexes.entrySet())
          presets.put(e.getKey(), row[e.getValue()]);
        exec.setPresets(presets);
      }
      if (having != null) {
        Value ok = having.satisfiesCriteria(row);
        if (ok.isNull() || !ok.getBoolean())
          continue;
      }
      Value[] o = new Value[items.length + orderSize];
      for (int i = 0; i < items.length; i++)
        o[i] = copy(exec.evaluate(items[i], row), items[i].getDataType());
      for (int j = 0; j < orderSize; j++)
        o[items.length + j] = orderKey(select.getOrderBySelectable(j), items, o, row, exec);
      out.add(o);
    }
    } finally {
      if (having != null)
        having.close();
    }

    TableCursor cursor = new SeekableCursor(keyedType, out);
    if (select.getDistinct()) {
      int[] all = new int[items.length];
      for (int i = 0; i < all.length; i++)
        all[i] = i;
      cursor = new DistinctCursor(cursor, all, qec);
    }
    if (orderSize > 0)
      cursor = new SortedCursor(cursor, sortArgs(items.length, orderSize, select), qec);
    int offset = select.hasOffsetPagination() ? exec.evaluate(select.getOffsetPagination(), new Value[0]).getInteger() : 0;
    int fetch = select.hasFetchPagination() ? exec.evaluate(select.getFetchPagination(), new Value[0]).getInteger() : -1;
    List<Value[]> result = new ArrayList<Value[]>();
    Value[] rec = cursor.createValueArray();
    for (int i = 0; (fetch < 0 || result.size() < fetch) && cursor.next(rec); i++) {
      if (i < offset)
        continue;
      Value[] r = type.createValueArray();
      for (int c = 0; c < r.length; c++)
        r[c].copyFrom(rec[c]);
      result.add(r);
    }
    cursor.close();
    root.setInfo(0, select.toString());
    int[] deps = new int[dependencies.size()];
    for (int i = 0; i < deps.length; i++)
      deps[i] = dependencies.get(i);
    return new QueryResult(qec, new SeekableCursor(type, result), null, true, plan, deps);
  }

  private Selection selection(WhereNode wn, FunctionExecutor exec) {
    new ParseTreeVisitor().visitWhereNode(wn);
    SelectionUtil.setSelectionInCaseExpressions(wn, qec);
    Selection sel = SelectionUtil.buildSelection(wn, qec);
    sel.setExecutor(exec);
    return sel;
  }

  /**
   * A cached view reads its cache table (see ViewFilter.expandCache) under the key of its loaded
   * cache, loaded first when it has none.
   */
  private void setCacheKey() {
    WhereNode where = select.getWherenode();
    if (!(where instanceof LeafWhereNode) || !(((LeafWhereNode) where).getRight() instanceof CacheLiteral))
      return;
    TransactionContext tcontext = qec.getTransactionContext();
    Metadata view = tcontext.getRepositoryConnection().getResource(((Table) select.getTableRef(0)).getSourceid());
    CacheManager cm = CacheManager.Provider.getInstance();
    CacheKey key = cm.ensureCacheIsLoaded(tcontext, view, null);
    cm.waitForCacheToBeLoaded(tcontext, view, null, key.cacheKey, (Object) null);
    ((CacheLiteral) ((LeafWhereNode) where).getRight()).getIafValue().setInteger(key.cacheKey, false);
  }

  /**
   * A query that only selects columns of one table, as they are, is the source's own scan: its
   * rows stream from the source, and the result gives the scan as its SQL scan cursor. Null for
   * any other query.
   */
  private QueryResult scanOnly(QueryPlanNode root) {
    if (select.tableSize() != 1 || !(select.getTableRef(0) instanceof Table) || select.hasWherenode()
        || select.hasGroupBy() || select.hasHavingnode() || select.getDistinct() || select.hasOrderBy()
        || select.hasOffsetPagination() || select.hasFetchPagination())
      return null;
    Selectable[] items = select.getSelectables();
    for (Selectable item : items) {
      if (!(item instanceof Column) || ((Column) item).isStar() || ((Column) item).isCorrelated())
        return null;
    }
    Table t = (Table) select.getTableRef(0);
    DataSource ds;
    try {
      ds = qec.getTransactionContext().getDataSource(t.getDatasourceMetaDataId());
    } catch (Exception e) {
      throw CompositeRuntimeException.rethrow(e);
    }
    BaseSqlGenerator gen = new BaseSqlGenerator(new QEDataSourceMetaInfo(ds.getId(), qec), qec);
    StringBuilder sql = new StringBuilder("SELECT ");
    for (int i = 0; i < items.length; i++) {
      Column c = (Column) items[i];
      sql.append(i > 0 ? ", " : "").append(gen.getDelimitedIdentifierForColumn(
          c.getResolvedName() != null ? c.getResolvedName() : c.getName()));
    }
    sql.append(" FROM ").append(gen.getTableSql(t));
    dependencies.add(t.getMetadataId());
    Scan scan = new Scan(qec, ds, sql.toString());
    root.setChild(plan.size());
    plan.add(scan.getPlanNode());
    root.setInfo(0, select.toString());
    return new QueryResult(qec, scan, scan, true, plan, new int[] {t.getMetadataId()});
  }

  /**
   * A query block that holds a push-only function (one the server never computes: an analytic
   * function with OVER, or a PushOnlyFunction) and whose FROM items are all tables of one data
   * source goes to that source as one SQL statement: its select list, then the ORDER BY keys that
   * are not select list items, from its tables with its WHERE, GROUP BY and HAVING, each function
   * written with the pattern that the source's capabilities give for it (getFuncPattern), each
   * parameter (?) bound to its value. Gives the rows, each select list item and ORDER BY key preset
   * to its column; an ordinary function with no pattern is computed by the server from the columns
   * and push-only functions it reads, pushed in its place. DISTINCT, ORDER BY,
   * OFFSET and FETCH are then taken in the server. Null where the block holds no push-only
   * function, reads another FROM item or source, or has a part with no pattern in the source's
   * capabilities: the server runs it, and refuses the push-only function (function-3910001).
   */
  private List<Value[]> pushed(Selectable[] items, Map<Selectable, Integer> presetIndexes, FunctionExecutor exec) {
    List<Selectable> columns = new ArrayList<Selectable>(java.util.Arrays.asList(items));
    for (int j = 0; j < select.getOrderBySize(); j++) {
      Selectable s = select.getOrderBySelectable(j);
      boolean item = s instanceof Literal && !(s instanceof com.telrator.cdms.services.parser.QuestionLiteral);
      for (Selectable i : items)
        item |= i == s || (s instanceof Column && i.hasAlias() && i.getAlias().equalsIgnoreCase(((Column) s).getName()));
      if (!item)
        columns.add(s);
    }
    List<Selectable> all = new ArrayList<Selectable>(columns);
    if (select.hasWherenode())
      all.addAll(SelectionUtil.getSelectables(select.getWherenode()));
    if (select.hasHavingnode())
      all.addAll(SelectionUtil.getSelectables(select.getHavingnode()));
    boolean pushOnly = false;
    for (Selectable s : all)
      pushOnly |= hasPushOnlyFunction(s);
    if (!pushOnly)
      return null;
    Map<TableRef, String> aliases = new IdentityHashMap<TableRef, String>();
    for (TableRef ref : select.getTableRefList()) {
      if (!tables(ref, aliases))
        return null;
    }
    int dsId = -1;
    for (TableRef t : aliases.keySet()) {
      if (t.getDatasourceMetaDataId() <= 0 || (dsId > 0 && t.getDatasourceMetaDataId() != dsId))
        return null;
      dsId = t.getDatasourceMetaDataId();
    }
    if (dsId <= 0)
      return null;
    DataSource ds;
    try {
      ds = qec.getTransactionContext().getDataSource(dsId);
    } catch (Exception e) {
      throw CompositeRuntimeException.rethrow(e);
    }
    BaseSqlGenerator gen = new BaseSqlGenerator(new QEDataSourceMetaInfo(ds.getId(), qec), qec);
    StringBuilder sql = new StringBuilder("SELECT ");
    List<Selectable> written = new ArrayList<Selectable>();
    try {
      for (int i = 0; i < columns.size(); i++) {
        Selectable s = columns.get(i);
        String c = sql(s, gen, aliases);
        if (c == null && s instanceof Function && !((Function) s).isAggregate() && !isPushOnly((Function) s)) {
          List<Selectable> reads = new ArrayList<Selectable>();
          for (int a = 0; a < ((Function) s).argSize(); a++)
            reads.add(((Function) s).getArgument(a));
          for (int w = 0; s instanceof FunctionCaseExpression && w < ((FunctionCaseExpression) s).whenClauseSize(); w++)
            reads.addAll(SelectionUtil.getSelectables(((FunctionCaseExpression) s).getWhenClauseWhereNode(w)));
          for (Selectable r : reads) {
            if (!(r instanceof Literal))
              columns.add(r);
          }
          continue;
        }
        if (c == null)
          return null;
        sql.append(written.isEmpty() ? "" : ", ").append(c);
        written.add(s);
      }
      for (TableRef ref : select.getTableRefList()) {
        String from = from(ref, gen, aliases);
        if (from == null)
          return null;
        sql.append(ref != select.getTableRef(0) ? ", " : " FROM ").append(from);
      }
      String where = select.hasWherenode() ? condition(select.getWherenode(), gen, aliases) : "";
      String having = select.hasHavingnode() ? condition(select.getHavingnode(), gen, aliases) : "";
      if (where == null || having == null)
        return null;
      sql.append(where.isEmpty() ? "" : " WHERE " + where);
      for (int j = 0; j < select.getGroupBySize(); j++) {
        String key = select.getGroupBySelectable(j) instanceof Literal ? null : sql(select.getGroupBySelectable(j), gen, aliases);
        if (key == null)
          return null;
        sql.append(j == 0 ? " GROUP BY " : ", ").append(key);
      }
      sql.append(having.isEmpty() ? "" : " HAVING " + having);
    } catch (IllegalArgumentException | IllegalStateException e) {
      // a type or comparison the source's capabilities know no category or pattern for
      return null;
    }
    for (int i = 0; i < written.size(); i++)
      presetIndexes.put(written.get(i), i);
    for (TableRef t : aliases.keySet())
      dependencies.add(t.getMetadataId());
    // each parameter's mark (see sql) becomes a ? of the statement, bound to the parameter's value
    List<Value> values = new ArrayList<Value>();
    java.util.regex.Matcher m = PARAMETER.matcher(sql);
    StringBuffer text = new StringBuffer();
    while (m.find()) {
      QuestionLiteral q = new QuestionLiteral();
      q.setBindPosition(Integer.parseInt(m.group(1)));
      values.add(exec.evaluate(q, new Value[0]));
      m.appendReplacement(text, "?");
    }
    m.appendTail(text);
    Scan scan = new Scan(qec, ds, text.toString(), values.toArray(new Value[0]));
    link(plan.get(0), scan.getPlanNode());
    return rows(scan);
  }

  /** Gives the tables of the FROM item aliases; false where it holds another kind of item. */
  private static boolean tables(TableRef ref, Map<TableRef, String> aliases) {
    if (ref instanceof JoinedTable)
      return tables(((JoinedTable) ref).getLeft(), aliases) && tables(((JoinedTable) ref).getRight(), aliases);
    aliases.put(ref, "t" + (aliases.size() + 1));
    return ref instanceof Table;
  }

  /** The FROM item as the source's SQL, its joins with their ON conditions (no FULL join); else null. */
  private static String from(TableRef ref, BaseSqlGenerator gen, Map<TableRef, String> aliases) {
    if (ref instanceof Table)
      return gen.getTableSql((Table) ref) + " " + aliases.get(ref);
    JoinedTable jt = (JoinedTable) ref;
    String type = jt.getJoinType() == null ? "INNER" : jt.getJoinType().toUpperCase();
    String left = from(jt.getLeft(), gen, aliases);
    String right = from(jt.getRight(), gen, aliases);
    String on = jt.hasSearchCondition() ? condition(jt.getSearchCondition(), gen, aliases) : "";
    return type.contains("FULL") || left == null || right == null || on == null ? null
        : "(" + left + " " + type + " JOIN " + right + (on.isEmpty() ? "" : " ON " + on) + ")";
  }

  /** Whether the selectable holds a function with OVER or one whose implementation is push-only. */
  private static boolean hasPushOnlyFunction(Selectable s) {
    if (!(s instanceof Function))
      return false;
    Function f = (Function) s;
    boolean found = isPushOnly(f);
    for (int i = 0; i < f.argSize(); i++)
      found |= hasPushOnlyFunction(f.getArgument(i));
    return found;
  }

  /** Whether the function has OVER or an implementation that is push-only. */
  private static boolean isPushOnly(Function f) {
    DataType[] types = new DataType[f.argSize()];
    for (int i = 0; i < types.length; i++)
      types[i] = f.getArgument(i) == null ? null : f.getArgument(i).getDataType();
    try {
      return f.isAnalytical() || FunctionEngine.getInstance().getFunction(
          f.isNativeFunction() ? Integer.toString(f.getNativeFunctionId()) : f.getFunctionName(), types) instanceof PushOnlyFunction;
    } catch (FunctionException e) {
      return false;
    }
  }

  /**
   * The selectable as the source's SQL: a column of a table of the block, a literal, or a function
   * written with its pattern from the source's capabilities, an analytic one followed by its OVER
   * clause, or a parameter's mark. Null for anything else.
   */
  private static String sql(Selectable s, BaseSqlGenerator gen, Map<TableRef, String> aliases) {
    Capabilities caps = gen.getMetaInfo().getDataSourceMetaInfo();
    if (s instanceof Column) {
      Column c = (Column) s;
      String alias = aliases.get(c.getTableRef());
      return c.isStar() || c.isCorrelated() || alias == null ? null
          : alias + "." + gen.getDelimitedIdentifierForColumn(c.getResolvedName() != null ? c.getResolvedName() : c.getName());
    }
    if (s instanceof QuestionLiteral)
      return ((QuestionLiteral) s).getBindPosition() > 0 ? "\u0000" + ((QuestionLiteral) s).getBindPosition() + "\u0000" : null;
    if (s instanceof Literal && !(s instanceof com.telrator.cdms.services.parser.QuestionLiteral)
        && !(s instanceof com.telrator.cdms.services.parser.VariableSelectable)) {
      Value v = ((Literal) s).createValue();
      return v != null && writable(v, caps) ? gen.getLiteralSelectableSql(s) : null;
    }
    if (!(s instanceof Function) || ((Function) s).isIgnoreNulls()
        || (s instanceof KeepSpecificationFunction && ((KeepSpecificationFunction) s).getKeepOrderBySize() > 0))
      return null;
    Function f = (Function) s;
    String[] args = new String[f.argSize()];
    DataType[] types = new DataType[args.length];
    for (int i = 0; i < args.length; i++) {
      args[i] = sql(f.getArgument(i), gen, aliases);
      if (args[i] == null)
        return null;
      types[i] = f.getArgument(i).getDataType();
    }
    String name = f.isNativeFunction() ? Integer.toString(f.getNativeFunctionId()) : f.getFunctionName();
    String pattern = caps.getFuncPattern(name, types, false, f.isAggregateDistinct(), f.isAnalytical(), false);
    if (pattern == null)
      return null;
    // $n stands for the n-th argument
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$(\\d+)").matcher(pattern);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      int n = Integer.parseInt(m.group(1));
      if (n < 1 || n > args.length)
        return null;
      m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(args[n - 1]));
    }
    m.appendTail(sb);
    if (!f.isAnalytical())
      return sb.toString();
    AnalyticalFunction a = (AnalyticalFunction) f;
    StringBuilder over = new StringBuilder();
    for (int j = 0; j < a.getPartitionBySize(); j++) {
      String p = sql(a.getPartitionBySelectable(j), gen, aliases);
      if (p == null)
        return null;
      over.append(j == 0 ? "PARTITION BY " : ", ").append(p);
    }
    for (int j = 0; j < a.getOrderBySize(); j++) {
      String o = sql(a.getOrderBySelectable(j), gen, aliases);
      if (o == null)
        return null;
      over.append(j > 0 ? ", " : over.length() > 0 ? " ORDER BY " : "ORDER BY ").append(o)
          .append(a.getOrderSpecification(j) == null ? "" : " " + a.getOrderSpecification(j));
    }
    if (a.hasWindowingClause()) {
      String start = a.hasWindowFrameStartSelectable() ? sql(a.getWindowFrameStartSelectable(), gen, aliases) : "";
      String end = a.hasWindowFrameEndSelectable() ? sql(a.getWindowFrameEndSelectable(), gen, aliases) : "";
      if (a.hasWindowFrameExclusion() || start == null || end == null)
        return null;
      over.append(over.length() > 0 ? " " : "").append(a.getWindowFrameUnit().getIafValue()).append(" BETWEEN ")
          .append(start.isEmpty() ? "" : start + " ").append(a.getWindowFrameStartLiteral().getIafValue()).append(" AND ")
          .append(end.isEmpty() ? "" : end + " ").append(a.getWindowFrameEndLiteral().getIafValue());
    }
    return sb + " OVER (" + over + ")";
  }

  /**
   * The condition as the source's SQL: comparisons, LIKE, IS NULL, BETWEEN and IN lists that its
   * capabilities support, joined by AND, OR and NOT; else null.
   */
  private static String condition(WhereNode wn, BaseSqlGenerator gen, Map<TableRef, String> aliases) {
    String sql = null;
    if (wn instanceof BinaryWhereNode) {
      String l = condition(((BinaryWhereNode) wn).getLeft(), gen, aliases);
      String r = condition(((BinaryWhereNode) wn).getRight(), gen, aliases);
      if (l != null && r != null)
        sql = "(" + l + (((BinaryWhereNode) wn).isAnd() ? " AND " : " OR ") + r + ")";
    } else if (wn instanceof InPredicate && !((InPredicate) wn).hasSubquery()) {
      sql = "";
      for (Selectable v : ((InPredicate) wn).getValueList()) {
        String[] s = sql == null ? null
            : compared(MetaInfoConstants.COMP_EQ_PATTERN, gen, aliases, ((InPredicate) wn).getValue(), v);
        sql = s == null ? null : (sql.isEmpty() ? s[0] + " IN (" : sql + ", ") + s[1];
      }
      sql = sql == null ? null : sql + ")";
    } else if (wn instanceof BetweenPredicate) {
      BetweenPredicate b = (BetweenPredicate) wn;
      String[] lower = compared(MetaInfoConstants.COMP_GE_PATTERN, gen, aliases, b.getValue(), b.getLower());
      String[] upper = compared(MetaInfoConstants.COMP_LE_PATTERN, gen, aliases, b.getValue(), b.getUpper());
      if (lower != null && upper != null)
        sql = lower[0] + " BETWEEN " + lower[1] + " AND " + upper[1];
    } else if (wn instanceof NullPredicate) {
      String[] value = compared(MetaInfoConstants.COMP_IS_NULL_PATTERN, gen, aliases, ((NullPredicate) wn).getValue());
      if (value != null)
        sql = value[0] + " IS NULL";
    } else if ((wn.getClass() == LeafWhereNode.class || wn instanceof LikePredicate) && !((LeafWhereNode) wn).isALL()
        && !((LeafWhereNode) wn).isSomeAny()) {
      LeafWhereNode leaf = (LeafWhereNode) wn;
      boolean like = wn instanceof LikePredicate;
      String key = like ? MetaInfoConstants.COMP_LIKE_PATTERN : comparisonKey(leaf.getOp());
      String[] sides = compared(key, gen, aliases, leaf.getLeft(), leaf.getRight());
      String escape = like && ((LikePredicate) wn).hasEscapeCharacter()
          ? sql(((LikePredicate) wn).getEscapeCharacter(), gen, aliases) : "";
      if (sides != null && escape != null)
        sql = sides[0] + " " + leaf.getOp() + " " + sides[1] + (escape.isEmpty() ? "" : " ESCAPE " + escape);
    }
    return sql == null || !wn.isNot() ? sql : "NOT " + sql;
  }

  /** The sides as the source's SQL where its capabilities have the comparison (key) for their types; else null. */
  private static String[] compared(String key, BaseSqlGenerator gen, Map<TableRef, String> aliases, Selectable... sides) {
    String[] sql = new String[sides.length];
    DataType[] types = new DataType[sides.length];
    for (int i = 0; i < sides.length; i++) {
      sql[i] = sides[i] == null ? null : sql(sides[i], gen, aliases);
      if (sql[i] == null)
        return null;
      types[i] = sides[i].getDataType();
    }
    return key != null && gen.getMetaInfo().getDataSourceMetaInfo().isComparisonSupported(key, types) ? sql : null;
  }

  /**
   * Reads the FROM list and gives the cross product of its items, one row per combination; a row
   * holds the columns of the items in their order. A table is read with one scan of its data
   * source, a derived table by running its query, a joined table by joining its sides.
   */
  private List<Value[]> readTables() {
    List<Value[]> product = new ArrayList<Value[]>();
    product.add(new Value[0]);
    for (TableRef ref : select.getTableRefList()) {
      List<Value[]> rows = read(ref, plan.get(0));
      List<Value[]> next = new ArrayList<Value[]>();
      for (Value[] left : product) {
        for (Value[] right : rows)
          next.add(concat(left, right));
      }
      product = next;
    }
    return product;
  }

  private static Value[] concat(Value[] left, Value[] right) {
    Value[] joined = new Value[left.length + right.length];
    System.arraycopy(left, 0, joined, 0, left.length);
    System.arraycopy(right, 0, joined, left.length, right.length);
    return joined;
  }

  private void link(QueryPlanNode parent, QueryPlanNode child) {
    int index = plan.size();
    plan.add(child);
    if (parent.getChild() < 0)
      parent.setChild(index);
    else
      parent.setOtherChild(index);
  }

  /** The rows of one FROM item; its columns take the next places of the row. */
  private List<Value[]> read(TableRef ref, QueryPlanNode parent) {
    if (ref instanceof JoinedTable)
      return join((JoinedTable) ref, parent);
    Map<String, Integer> cols = new LinkedHashMap<String, Integer>();
    TableCursor cursor;
    if (ref instanceof DerivedTable) {
      QueryExpression q = ((DerivedTable) ref).getQueryExpression();
      QueryResult r = new SetOperationExecutor(qec, parameters).execute(q);
      int root = SetOperationExecutor.appendPlan(plan, r.getPlanNodes());
      if (parent.getChild() < 0)
        parent.setChild(root);
      else
        parent.setOtherChild(root);
      for (int id : r.getDependencyIds())
        dependencies.add(id);
      Selectable[] items = q.getSelectables();
      for (int i = 0; i < items.length; i++) {
        String name = items[i].hasAlias() ? items[i].getAlias() : items[i].getName();
        if (name != null)
          cols.put(name.toUpperCase(), width + i);
      }
      cursor = r;
    } else if (ref instanceof Table) {
      Table t = (Table) ref;
      com.telrator.server.repository.Table meta = (com.telrator.server.repository.Table)
          qec.getTransactionContext().getRepositoryConnection().getResource(t.getMetadataId());
      dependencies.add(t.getMetadataId());
      DataSource ds;
      try {
        ds = qec.getTransactionContext().getDataSource(t.getDatasourceMetaDataId());
      } catch (Exception e) {
        throw CompositeRuntimeException.rethrow(e);
      }
      BaseSqlGenerator gen = new BaseSqlGenerator(new QEDataSourceMetaInfo(ds.getId(), qec), qec);
      StringBuilder sql = new StringBuilder("SELECT ");
      for (int i = 0; i < meta.getNumColumns(); i++) {
        String name = meta.getColumn(i).getName();
        cols.put(name.toUpperCase(), width + i);
        sql.append(i > 0 ? ", " : "").append(gen.getDelimitedIdentifierForColumn(name));
      }
      sql.append(" FROM ").append(gen.getTableSql(t));
      if (select.hasWherenode() && isFromItem(t)) {
        List<String> pushed = new ArrayList<String>();
        pushedConditions(select.getWherenode(), t, gen, pushed);
        for (int i = 0; i < pushed.size(); i++)
          sql.append(i == 0 ? " WHERE " : " AND ").append(pushed.get(i));
      }
      Scan scan = new Scan(qec, ds, sql.toString());
      link(parent, scan.getPlanNode());
      cursor = scan;
    } else if (ref instanceof StoredProcedure) {
      cursor = call((StoredProcedure) ref, parent);
      RecordDataType type = cursor.getDataType();
      for (int i = 0; i < type.getNumElements(); i++)
        cols.put(type.getElementName(i).toUpperCase(), width + i);
    } else {
      throw new QueryEngineException(1900320, "FROM item " + ref);
    }
    tableColumns.put(ref, cols);
    RecordDataType type = cursor.getDataType();
    for (int i = 0; i < type.getNumElements(); i++)
      rowType.addElement(ref.getName() + "." + type.getElementName(i), type.getElementType(i), (byte) 1);
    width += type.getNumElements();
    return rows(cursor);
  }

  /** The cursor's rows, each value copied; the cursor is closed. */
  private static List<Value[]> rows(TableCursor cursor) {
    List<Value[]> rows = new ArrayList<Value[]>();
    try {
      Value[] rec = cursor.createValueArray();
      while (cursor.next(rec)) {
        Value[] row = new Value[rec.length];
        for (int i = 0; i < rec.length; i++)
          row[i] = copy(rec[i], rec[i].getDataType());
        rows.add(row);
      }
    } finally {
      cursor.close();
    }
    return rows;
  }

  private boolean isFromItem(TableRef ref) {
    for (TableRef item : select.getTableRefList()) {
      if (item == ref)
        return true;
    }
    return false;
  }

  /** A parameter's mark in the pushed statement, with its bind position (see sql and pushed). */
  private static final java.util.regex.Pattern PARAMETER = java.util.regex.Pattern.compile("\u0000(\\d+)\u0000");

  private static final String[][] COMPARISONS = {{"=", MetaInfoConstants.COMP_EQ_PATTERN},
      {"<>", MetaInfoConstants.COMP_NE_PATTERN}, {"!=", MetaInfoConstants.COMP_NE_PATTERN},
      {"<", MetaInfoConstants.COMP_LT_PATTERN}, {">", MetaInfoConstants.COMP_GT_PATTERN},
      {"<=", MetaInfoConstants.COMP_LE_PATTERN}, {">=", MetaInfoConstants.COMP_GE_PATTERN}};

  /**
   * The native SQL of the comparisons, ANDed at the top of the WHERE condition, between a column
   * of the table (a FROM item of its own, not a side of a join) and a literal, that its data source
   * runs in its scan: those whose comparison its capabilities give a pattern for with their types,
   * on a column type that its WHERE clause supports. The server still applies the whole condition.
   */
  static void pushedConditions(WhereNode wn, Table t, BaseSqlGenerator gen, List<String> out) {
    if (wn.isNot())
      return;
    if (wn instanceof BinaryWhereNode) {
      if (((BinaryWhereNode) wn).isAnd()) {
        pushedConditions(((BinaryWhereNode) wn).getLeft(), t, gen, out);
        pushedConditions(((BinaryWhereNode) wn).getRight(), t, gen, out);
      }
      return;
    }
    if (wn.getClass() != LeafWhereNode.class || ((LeafWhereNode) wn).isALL() || ((LeafWhereNode) wn).isSomeAny())
      return;
    LeafWhereNode leaf = (LeafWhereNode) wn;
    String op = leaf.getOp();
    Selectable column = leaf.getLeft();
    Selectable value = leaf.getRight();
    if (value instanceof Column) {
      column = leaf.getRight();
      value = leaf.getLeft();
      op = op.equals("<") ? ">" : op.equals(">") ? "<" : op.equals("<=") ? ">=" : op.equals(">=") ? "<=" : op;
    }
    if (!(column instanceof Column) || ((Column) column).getTableRef() != t || ((Column) column).isCorrelated()
        || !(value instanceof Literal) || value instanceof com.telrator.cdms.services.parser.QuestionLiteral)
      return;
    String key = comparisonKey(op);
    Capabilities caps = gen.getMetaInfo().getDataSourceMetaInfo();
    Value v = ((Literal) value).createValue();
    if (key == null || v == null || !caps.isDataTypeSupported("sql.where.clause", column.getDataType()))
      return;
    if (!writable(v, caps))
      return;
    try {
      if (!caps.isComparisonSupported(key, new DataType[] {column.getDataType(), value.getDataType()}))
        return;
    } catch (IllegalStateException e) {
      // no pattern for this comparison in the source's capabilities
      return;
    }
    Column c = (Column) column;
    out.add(gen.getDelimitedIdentifierForColumn(c.getResolvedName() != null ? c.getResolvedName() : c.getName())
        + " " + op + " " + gen.getLiteralSelectableSql(value));
  }

  private static String comparisonKey(String op) {
    String key = null;
    for (String[] c : COMPARISONS) {
      if (c[0].equals(op))
        key = c[1];
    }
    return key;
  }

  /** Literals are written as numbers, strings, NULL, or dates in the source's patterns. */
  private static boolean writable(Value v, Capabilities caps) {
    int type = v.isNull() ? 0 : v.getBaseType();
    return type == 0 || (type >= 263 && type <= 265) || type == 260 || type == 267
        || (type == 261 && caps.getString("expr.date") != null) || (type == 268 && caps.getString("expr.time") != null)
        || (type == 262 && caps.getString("expr.datetime") != null);
  }

  /**
   * Runs a procedure in the FROM list with its arguments (constants or parameters, computed in
   * the server) as a child request; its rows are those of its first cursor output, or one row of
   * its scalar outputs when it has no cursor output.
   */
  private TableCursor call(StoredProcedure sp, QueryPlanNode parent) {
    TransactionContext tcontext = qec.getTransactionContext();
    Procedure proc = (Procedure) tcontext.getRepositoryConnection().getResource(sp.getMetadataId());
    dependencies.add(sp.getMetadataId());
    QueryPlanNode node = new QueryPlanNode("PROCEDURE", sp);
    node.setInfo(0, proc.getPath().toString());
    link(parent, node);
    RequestManager manager = RequestManager.Provider.getInstance();
    ProcedureRequest req = manager.createProcedureRequest(qec.getRequest(), tcontext, proc.getPath());
    node.setProcedureType(req.getRequestType());
    long start = System.currentTimeMillis();
    try {
      FunctionExecutor exec = new FunctionExecutor(qec, null);
      exec.setParameters(parameters);
      Value[] inputs = proc.getSignatureDataType().getInputType().createValueArray();
      for (int i = 0; i < inputs.length && i < sp.argSize(); i++)
        inputs[i].copyFrom(exec.evaluate(sp.getSelectable(i), new Value[0]));
      req.invoke(inputs);
      Value[] outputs = req.getOutputValues();
      RecordDataType outType = proc.getSignatureDataType().getOutputType();
      List<Value[]> rows = new ArrayList<Value[]>();
      RecordDataType type = null;
      for (Value out : outputs) {
        if (out.getBaseType() == 4097 || out.getBaseType() == 4098) {
          TableCursor c = out.getTableCursor();
          type = c.getDataType();
          rows = SeekableCursor.readAll(c);
          break;
        }
      }
      if (type == null) {
        type = outType;
        Value[] row = outType.createValueArray();
        for (int i = 0; i < row.length; i++)
          row[i].copyFrom(outputs[i]);
        rows.add(row);
      }
      req.close(Request.REQUEST_STATUS_SUCCESS);
      node.setNumRows(rows.size());
      node.setTotalTime(System.currentTimeMillis() - start);
      node.setDone(true);
      return new SeekableCursor(type, rows);
    } catch (RuntimeException e) {
      req.close(Request.REQUEST_STATUS_FAILED);
      throw e;
    }
  }

  /**
   * Joins the rows of the two sides where the ON condition holds (every pair for a cross join);
   * LEFT, RIGHT and FULL joins keep the rows of their outer sides that match none, with nulls for
   * the other side.
   */
  private List<Value[]> join(JoinedTable jt, QueryPlanNode parent) {
    QueryPlanNode node = new QueryPlanNode("JOIN", jt);
    String type = jt.getJoinType() == null ? "INNER" : jt.getJoinType().toUpperCase();
    node.setAlgorithm(type.contains("FULL") ? "Full outer join/Nested loop" : "Nested loop");
    link(parent, node);
    int start = width;
    List<Value[]> left = read(jt.getLeft(), node);
    int leftEnd = width;
    List<Value[]> right = read(jt.getRight(), node);
    int end = width;
    boolean keepLeft = type.contains("LEFT") || type.contains("FULL");
    boolean keepRight = type.contains("RIGHT") || type.contains("FULL");
    Selection on = null;
    if (jt.hasSearchCondition()) {
      node.setInfo(0, jt.getSearchCondition().toString());
      FunctionExecutor exec = new FunctionExecutor(qec, null);
      exec.setParameters(parameters);
      exec.setRowLayout(new FunctionExecutor.RowLayout() {
        public int indexOf(Column column) {
          return columnIndex(column);
        }
      });
      on = selection(jt.getSearchCondition(), exec);
    }
    List<Value[]> out = new ArrayList<Value[]>();
    boolean[] rightMatched = new boolean[right.size()];
    try {
    for (Value[] l : left) {
      boolean matched = false;
      for (int j = 0; j < right.size(); j++) {
        Value[] joined = concat(l, right.get(j));
        boolean ok = true;
        if (on != null) {
          Value[] full = new Value[end];
          System.arraycopy(joined, 0, full, start, joined.length);
          Value b = on.satisfiesCriteria(full);
          ok = !b.isNull() && b.getBoolean();
        }
        if (ok) {
          out.add(joined);
          matched = true;
          rightMatched[j] = true;
        }
      }
      if (!matched && keepLeft)
        out.add(concat(l, nulls(leftEnd, end)));
    }
    if (keepRight) {
      for (int j = 0; j < right.size(); j++) {
        if (!rightMatched[j])
          out.add(concat(nulls(start, leftEnd), right.get(j)));
      }
    }
    } finally {
      if (on != null)
        on.close();
    }
    node.setNumRows(out.size());
    node.setDone(true);
    return out;
  }

  /** Null values of the types of the row places from (inclusive) to (exclusive). */
  private Value[] nulls(int from, int to) {
    Value[] values = new Value[to - from];
    for (int i = 0; i < values.length; i++) {
      values[i] = rowType.getElementType(from + i).createValue();
      values[i].setNull();
    }
    return values;
  }

  private int columnIndex(Column column) {
    String name = (column.getResolvedName() != null ? column.getResolvedName() : column.getName()).toUpperCase();
    TableRef ref = column.getTableRef();
    Map<String, Integer> cols = ref == null ? null : tableColumns.get(ref);
    // a correlated column of a table of an enclosing query is read from that query's row
    if (cols == null && column.isCorrelated())
      return -1;
    if (cols == null) {
      for (Map<String, Integer> c : tableColumns.values()) {
        if (c.containsKey(name)) {
          cols = c;
          break;
        }
      }
    }
    Integer index = cols == null ? null : cols.get(name);
    if (index == null)
      throw new QueryEngineException(1900321, column.toString());
    return index;
  }

  private List<Value[]> filter(List<Value[]> rows, WhereNode where, FunctionExecutor exec) {
    Selection sel = selection(where, exec);
    List<Value[]> kept = new ArrayList<Value[]>();
    try {
      for (Value[] row : rows) {
        Value ok = sel.satisfiesCriteria(row);
        if (!ok.isNull() && ok.getBoolean())
          kept.add(row);
      }
    } finally {
      sel.close();
    }
    return kept;
  }

  private static void collectAggregates(Selectable s, List<Function> list) {
    if (!(s instanceof Function))
      return;
    Function f = (Function) s;
    if (f.isAggregate()) {
      list.add(f);
      return;
    }
    for (int i = 0; i < f.argSize(); i++)
      collectAggregates(f.getArgument(i), list);
  }

  /**
   * Groups the rows by the GROUP BY values (one group of all rows without GROUP BY) with an
   * AggregateCursor: each row is extended with its key values and the aggregates' arguments, and
   * each group row is its first row so extended, followed by the aggregate results, whose
   * positions go to presetIndexes.
   */
  private List<Value[]> group(List<Value[]> rows, List<Function> aggregates, FunctionExecutor exec,
      Map<Selectable, Integer> presetIndexes) {
    List<Selectable> keys = select.getGroupByList();
    RecordDataType extType = DataTypeFactory.createTableDataType(null);
    for (int i = 0; i < rowType.getNumElements(); i++)
      extType.addElement(rowType.getElementName(i), rowType.getElementType(i), (byte) 1);
    int[] keyPositions = new int[keys.size()];
    for (int i = 0; i < keyPositions.length; i++) {
      keyPositions[i] = extType.getNumElements();
      extType.addElement("k" + i, keys.get(i).getDataType(), (byte) 1);
    }
    AggregateFunction[] impls = new AggregateFunction[aggregates.size()];
    int[][] argPositions = new int[aggregates.size()][];
    DataType[] resultTypes = new DataType[aggregates.size()];
    List<List<Selectable>> argLists = new ArrayList<List<Selectable>>();
    for (int a = 0; a < impls.length; a++) {
      Function f = aggregates.get(a);
      List<Selectable> args = aggregateArguments(f);
      argLists.add(args);
      DataType[] types = new DataType[f.argSize()];
      // COUNT(*) counts rows: it is given one argument that is never null
      argPositions[a] = new int[Math.max(args.size(), 1)];
      for (int i = 0; i < argPositions[a].length; i++) {
        boolean star = i >= args.size() || isStar(args.get(i));
        if (i < types.length)
          types[i] = f.getArgument(i).getDataType();
        argPositions[a][i] = extType.getNumElements();
        extType.addElement("a" + a + "_" + i, star ? JdbcDataTypes.INTEGER : args.get(i).getDataType(), (byte) 1);
      }
      try {
        impls[a] = (AggregateFunction) FunctionEngine.getInstance().getFunction(f.getFunctionName(), types);
      } catch (FunctionException e) {
        throw new CompositeRuntimeException(e);
      }
      resultTypes[a] = f.getDataType();
    }
    List<Value[]> extended = new ArrayList<Value[]>();
    for (Value[] row : rows) {
      Value[] ext = extType.createValueArray();
      for (int i = 0; i < row.length; i++)
        ext[i].copyFrom(row[i]);
      for (int i = 0; i < keyPositions.length; i++)
        ext[keyPositions[i]].copyFrom(exec.evaluate(keys.get(i), row));
      for (int a = 0; a < impls.length; a++) {
        List<Selectable> args = argLists.get(a);
        for (int i = 0; i < argPositions[a].length; i++) {
          if (i >= args.size() || isStar(args.get(i)))
            ext[argPositions[a][i]].setInteger(1, false);
          else
            ext[argPositions[a][i]].copyFrom(exec.evaluate(args.get(i), row));
        }
      }
      extended.add(ext);
    }
    RecordDataType outType = DataTypeFactory.createTableDataType(null);
    for (int i = 0; i < extType.getNumElements(); i++)
      outType.addElement(extType.getElementName(i), extType.getElementType(i), (byte) 1);
    for (int a = 0; a < impls.length; a++) {
      presetIndexes.put(aggregates.get(a), outType.getNumElements());
      outType.addElement("r" + a, resultTypes[a], (byte) 1);
    }
    boolean[] distinct = new boolean[impls.length];
    for (int a = 0; a < impls.length; a++)
      distinct[a] = aggregates.get(a).isAggregateDistinct();
    AggregateCursor cursor = new AggregateCursor(new SeekableCursor(extType, extended), keyPositions, impls,
        argPositions, distinct, resultTypes, outType, qec);
    QueryPlanNode node = new QueryPlanNode("GROUP_BY", cursor);
    node.setAlgorithm(aggregates.isEmpty() ? "Hash group" : "Aggregation group");
    for (Function f : aggregates)
      node.setInfo(0, node.getInfo()[0] == null ? f.toString() : node.getInfo()[0] + ", " + f);
    plan.add(node);
    List<Value[]> groups = new ArrayList<Value[]>();
    Value[] rec = cursor.createValueArray();
    while (cursor.next(rec)) {
      Value[] g = outType.createValueArray();
      for (int i = 0; i < g.length; i++)
        g[i].copyFrom(rec[i]);
      groups.add(g);
    }
    cursor.close();
    node.setNumRows(groups.size());
    node.setDone(true);
    return groups;
  }

  /**
   * The arguments an aggregate's function takes: those written, then for each ORDER BY item of a
   * WITHIN GROUP clause its value, its direction (ASC or DESC) and its NULLS ordering.
   */
  private static List<Selectable> aggregateArguments(Function f) {
    List<Selectable> args = new ArrayList<Selectable>();
    for (int i = 0; i < f.argSize(); i++)
      args.add(f.getArgument(i));
    if (f instanceof KeepSpecificationFunction && ((KeepSpecificationFunction) f).hasWithinGroupClause()) {
      KeepSpecificationFunction k = (KeepSpecificationFunction) f;
      for (int j = 0; j < k.getKeepOrderBySize(); j++) {
        String spec = k.getKeepOrderSpecification(j) == null ? "" : k.getKeepOrderSpecification(j).toUpperCase();
        args.add(k.getKeepOrderBySelectable(j));
        args.add(new Literal(JdbcDataTypes.VARCHAR, spec.startsWith("DESC") ? "DESC" : "ASC"));
        args.add(new Literal(JdbcDataTypes.VARCHAR, spec.contains("NULLS") ? spec.substring(spec.indexOf("NULLS")) : ""));
      }
    }
    return args;
  }

  private static boolean isStar(Selectable s) {
    return s instanceof Column && ((Column) s).isStar();
  }

  private DataType orderKeyType(Selectable s, Selectable[] items) {
    if (s instanceof Literal && !(s instanceof com.telrator.cdms.services.parser.QuestionLiteral)) {
      Value v = ((Literal) s).getIafValue();
      if (v != null && !v.isNull() && v.getBaseType() == 265)
        return items[v.getInteger() - 1].getDataType();
    }
    for (int i = 0; i < items.length; i++) {
      if (items[i] == s || (s instanceof Column && items[i].hasAlias()
          && items[i].getAlias().equalsIgnoreCase(((Column) s).getName())))
        return items[i].getDataType();
    }
    return s.getDataType();
  }

  /** An ORDER BY key: a select list item by position or alias, else the expression on the row. */
  private Value orderKey(Selectable s, Selectable[] items, Value[] projected, Value[] row, FunctionExecutor exec) {
    if (s instanceof Literal && !(s instanceof com.telrator.cdms.services.parser.QuestionLiteral)) {
      Value v = ((Literal) s).getIafValue();
      if (v != null && !v.isNull() && v.getBaseType() == 265)
        return projected[v.getInteger() - 1];
    }
    for (int i = 0; i < items.length; i++) {
      if (items[i] == s || (s instanceof Column && items[i].hasAlias()
          && items[i].getAlias().equalsIgnoreCase(((Column) s).getName())))
        return projected[i];
    }
    return exec.evaluate(s, row);
  }

  private static List<ValueArraySortArgument> sortArgs(int from, int count, Select orderBy) {
    List<ValueArraySortArgument> args = new ArrayList<ValueArraySortArgument>();
    for (int j = 0; j < count; j++) {
      ValueArraySortArgument a = new ValueArraySortArgument();
      a.setPosition(from + j);
      String spec = orderBy == null ? null : orderBy.getOrderByOrderSpecification(j);
      a.setDirection(spec != null && spec.toUpperCase().startsWith("DESC") ? 1 : 0);
      args.add(a);
    }
    return args;
  }

  private static Value copy(Value v, DataType type) {
    Value c = (type != null ? type : v.getDataType()).createValue();
    c.copyFrom(v);
    return c;
  }
}
