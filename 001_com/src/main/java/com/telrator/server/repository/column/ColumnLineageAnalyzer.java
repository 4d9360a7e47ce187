/*
 * Works out, for each output column of a SQL view or query, which source columns and literals feed
 * it and in which clause they appear. A first visitor pass over the parsed query collects the
 * outermost select-list expressions by projection name and hands derived tables, WITH elements and
 * subqueries to child analyzers. A second pass per projection name then walks those expressions
 * and sorts each leaf into direct or indirect dependencies, with a clause kind, aggregate/analytic
 * nesting counts and a text annotation. In dependents mode, references outside the outermost
 * select list are also gathered as non-projection dependencies. A recursive mode follows
 * dependencies through views in the repository as per-column DAGs, and static helpers map the
 * results back to repository resources.
 */
package com.telrator.server.repository.column;

import static com.telrator.cdms.services.parser.primitives.ASTPrimitives.printAST;
import static com.telrator.common.format.FormatPrimitives.LS;
import static com.telrator.common.format.FormatPrimitives.TABS;
import static com.telrator.common.format.FormatPrimitives.printDelimited;
import static com.telrator.common.primitives.CollectionPrimitives.addNestedElement;
import static com.telrator.common.primitives.ComparisonPrimitives.compareToIgnoreCase;
import static com.telrator.common.primitives.ComparisonPrimitives.nullEqualsIgnoreCase;

import com.telrator.cdms.function.FunctionDef;
import com.telrator.cdms.function.FunctionEngine;
import com.telrator.cdms.function.FunctionException;
import com.telrator.cdms.function.FunctionMetaData;
import com.telrator.cdms.function.ParameterLineageInfo;
import com.telrator.cdms.services.parser.AbstractASTVisitor;
import com.telrator.cdms.services.parser.AnalyticalFunction;
import com.telrator.cdms.services.parser.CaseExpression;
import com.telrator.cdms.services.parser.CoalesceExpression;
import com.telrator.cdms.services.parser.Column;
import com.telrator.cdms.services.parser.Command;
import com.telrator.cdms.services.parser.DeclaredSelectable;
import com.telrator.cdms.services.parser.DerivedTable;
import com.telrator.cdms.services.parser.ExistsPredicate;
import com.telrator.cdms.services.parser.Function;
import com.telrator.cdms.services.parser.InPredicate;
import com.telrator.cdms.services.parser.Literal;
import com.telrator.cdms.services.parser.NonJoinQueryExpression;
import com.telrator.cdms.services.parser.ParsedObject;
import com.telrator.cdms.services.parser.ParserException;
import com.telrator.cdms.services.parser.ParserImpl;
import com.telrator.cdms.services.parser.QuantifiedPredicate;
import com.telrator.cdms.services.parser.QueryExpression;
import com.telrator.cdms.services.parser.ResolverImpl;
import com.telrator.cdms.services.parser.Select;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.SliceTimeSelectable;
import com.telrator.cdms.services.parser.StoredProcedure;
import com.telrator.cdms.services.parser.SubquerySelectable;
import com.telrator.cdms.services.parser.Table;
import com.telrator.cdms.services.parser.TableRef;
import com.telrator.cdms.services.parser.WhereNode;
import com.telrator.cdms.services.parser.WithElement;
import com.telrator.common.Pair;
import com.telrator.common.logging.Logger;
import com.telrator.common.primitives.CollectionPrimitives;
import com.telrator.common.primitives.ComparisonPrimitives.CaseInsensitiveString;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.ResourceSubType;
import com.telrator.data.DataType;
import com.telrator.data.internal.StringValue;
import com.telrator.server.repository.RepositoryAuthException;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.SQLTable;
import com.telrator.server.repository.column.ColumnLineageAnalyzer.ColumnDependency.Kind;
import com.telrator.server.repository.internal.IdCidPair;
import com.telrator.server.repository.primitives.MetadataPrimitives;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Phase-one visitor: its preVisit and visit overrides decide which nodes are descended into, and
 * doAnalyze runs phase two over what phase one collected.
 */
public class ColumnLineageAnalyzer extends AbstractASTVisitor {
  public static Logger logger = Logger.getLogger(ColumnLineageAnalyzer.class);


  /* -------------------- API -------------------- */
  public static class CardinalityContext implements Cloneable {
    private int aggregateCount;
    private int analyticCount;

    /**
     * Adds the other context's counts to this one; a null argument is ignored, which covers root
     * nodes whose payload has no context.
     */
    private void merge(CardinalityContext other) {
      if (other == null) {
        return;
      }
      aggregateCount += other.aggregateCount;
      analyticCount += other.analyticCount;
    }

    /**
     * A shallow copy is enough because the object holds only two ints; phase two clones its
     * running counters so later decrements do not change contexts already stored in dependencies.
     */
    @Override
    protected Object clone() {
      try {
        return super.clone();
      } catch (CloneNotSupportedException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public String toString() {
      StringBuilder result = new StringBuilder();
      // Only presence is reported, not the counts: aggregateCount 2 and analyticCount 1 give
      // "aggregate,analytic", both zero give an empty string.
      result.append(aggregateCount > 0 ? "aggregate" : "");
      result.append(analyticCount > 0 ? (result.length() > 0 ? "," : "") + "analytic" : "");
      return result.toString();
    }
  }

  /**
   * Holds the clause kind (left) and the AST node (right) that non-projection dependencies are
   * currently labelled with; contextSelectable caches the node's display text.
   */
  private static class RootContext extends Pair<Kind, ParsedObject> {
    private String contextSelectable;
    /**
     * When true, every setter is a no-op, so a child analyzer keeps the clause label that was
     * current when its copy was made, whatever the parent sets later.
     */
    private final boolean immutable;

    private RootContext() {
      super(null, null);
      immutable = false;
    }

    /**
     * Copy constructor; the copy is always immutable, and a null source gives an immutable context
     * with null kind and node.
     */
    private RootContext(RootContext other) {
      super(other == null ? null : other.getLeft(), other == null ? null : other.getRight());
      if (other != null) {
        contextSelectable = other.contextSelectable;
      }
      immutable = true;
    }

    /**
     * Both halves are set together; the call is ignored on an immutable copy.
     */
    private void setContextSelectable(Kind kind, ParsedObject parsedObject) {
      if (!immutable) {
        setLeft(kind).setRight(parsedObject);
      }
    }

    @Override
    public Pair<Kind, ParsedObject> setLeft(Kind kind) {
      if (!immutable) {
        super.setLeft(kind);
      }
      return this;
    }

    @Override
    public Pair<Kind, ParsedObject> setRight(ParsedObject parsedObject) {
      if (!immutable) {
        super.setRight(parsedObject);
        // Slice-time nodes use their timeseries text as label; a null node clears the cached text.
        contextSelectable = parsedObject != null ?
            parsedObject instanceof SliceTimeSelectable ?
                ((SliceTimeSelectable)parsedObject).toTimeseriesString() : parsedObject.toString() : null;
      }
      return this;
    }

    private String getContextSelectable() {
      return contextSelectable;
    }
  }


  /**
   * Finds the overload matching the call's argument data types and returns its per-argument
   * lineage flags keyed by argument index; null when the name or the overload is unknown, and a
   * FunctionException becomes an IllegalStateException.
   */
  private static Map<Integer, ParameterLineageInfo> getParameterLineageInfo(Function function) {
    FunctionMetaData[] functionMetadataGroup = FunctionEngine.getInstance().getFunction(function.getFunctionName());
    if (functionMetadataGroup == null) {
      return null;
    }

    // For analytical functions only the main arguments take part in overload lookup, so PARTITION
    // BY or ORDER BY expressions do not change which definition matches.
    int numberOfArguments = function.isAnalytical() ?
        ((AnalyticalFunction)function).getMainArgumentsSize() : function.argSize();

    DataType[] argumentDataTypes = new DataType[numberOfArguments];
    for (int i = 0; i < numberOfArguments; i++) {
      argumentDataTypes[i] = function.getArgument(i).getDataType();
    }

    FunctionDef functionDef = null;
    try {
      functionDef = FunctionEngine.getInstance().find(function.getFunctionName(), argumentDataTypes);
    } catch (FunctionException e) {
      throw new IllegalStateException(e);
    }

    if (functionDef == null) {
      return null;
    }

    return functionDef.getParameterLineageInfo(numberOfArguments);
  }

  /**
   * Slice-time analytical functions report no main arguments here, so phase two visits none of
   * them.
   */
  private static int getEffectiveArgumentSize(AnalyticalFunction analyticalFunction) {
    return analyticalFunction instanceof SliceTimeSelectable ? 0 : analyticalFunction.getMainArgumentsSize();
  }

  public static class Resolver {
    private Resolver() {
      // do nothing
    }

    /**
     * Parses the view's SQL, casts the command to a query expression and resolves it with alias
     * propagation on and procedures not expanded; ignoreCaches only picks the view-expansion
     * setting passed to the query.
     */
    public static QueryExpression parseAndResolve(SQLTable view, boolean ignoreCaches) throws Exception {
      Command command = ParserImpl.parseSql(view.getSQL());
      QueryExpression query = (QueryExpression)command;
      com.telrator.cdms.services.parser.Resolver r = new ResolverImpl(view.getConnection());
      r.enablePropogateAliases(true);
      r.setColumnSecurity(1);
      r.setTableSecurity(1);
      r.setProcedureSecurity(1);
      query.setExpandProcedures(false);
      query.setExpandViewSetting(ignoreCaches ? -1 : 2);
      query.resolve(r);
      return query;
    }

    /**
     * True for a parser exception flagged as an authorization failure or for a repository
     * authorization exception; every other exception gives false.
     */
    public static boolean isAuthorizationException(Exception exception) {
      if (exception instanceof ParserException) {
        ParserException parserException = (ParserException)exception;
        return parserException.isAuthorizationException();
      }
      return exception instanceof RepositoryAuthException;
    }

    /**
     * A column dependency mapped to its repository path, the table or procedure that holds it, and
     * that container's parent data source, which may be null.
     */
    public static class ResolvedColumn {
      public final Path path;
      private final Resource resource;
      private final Resource dataSource;

      public ResolvedColumn(Path path, Resource resource, Resource dataSource) {
        this.path = path;
        this.resource = resource;
        this.dataSource = dataSource;
      }

      public String getColumnName() {
        return path.getName();
      }

      public int getResourceId() {
        return resource.getId();
      }

      public String getResourcePath() {
        return resource.getPath().toString();
      }

      public String getResourceType() {
        try {
          // A null label becomes an empty string and any exception while looking up the subtype
          // becomes "UNKNOWN".
          String result = ResourceSubType.get(resource.getSubType()).getLabel();
          return result == null ? "" : result;
        } catch (Exception e) {
          return "UNKNOWN";
        }
      }

      /**
       * A column with no parent data source gives an empty path rather than failing.
       */
      public String getDataSourcePath() {
        return dataSource == null ? "" : dataSource.getPath().toString();
      }

      public String getDataSourceType() {
        if (dataSource == null) {
          return "";
        }

        try {
          // The data-source type is read from its "driverName" attribute, with the same empty and
          // "UNKNOWN" fallbacks as the resource type.
          String result = (String)dataSource.getAttribute("driverName");
          return result == null ? "" : result;
        } catch (Exception e) {
          return "UNKNOWN";
        }
      }

      @Override
      public String toString() {
        return "(path=" + path + ",resource=" + resource.getPath() + ")";
      }
    }

    /**
     * Maps each dependency to its resolved column; literal dependencies map to null. All
     * containers are fetched in one repository call, and a container that is neither a table nor a
     * procedure throws IllegalStateException.
     */
    public static Map<ColumnDependency<?>, ResolvedColumn> resolveColumnDependencies(
        Set<ColumnDependency<?>> columnDependencies, RepositoryConnection connection) {

      if (logger.isDebug()) {
        logger.debug("Column Dependencies To Resolve: " + LS + columnDependencies + LS);
      }

      Map<ColumnDependency<?>, ResolvedColumn> result = new HashMap<ColumnDependency<?>, ResolvedColumn>();
      List<ColumnDependency<?>> dependenciesToResolve = new ArrayList<ColumnDependency<?>>();

      // Assigns each distinct container id an index in first-seen order, which is then used to
      // index the list returned by getResources; dependencies on containers 7, 9 and 7 give {7:0,
      // 9:1} and a single fetch of two resources.
      Map<IdCidPair, Integer> idCidPairs = new LinkedHashMap<IdCidPair, Integer>();
      int order = 0;
      for (ColumnDependency<?> columnDependency : columnDependencies) {
        if (!columnDependency.isColumn()) {
          result.put(columnDependency, null);
          continue;
        }

        dependenciesToResolve.add(columnDependency);
        // Containers are requested by id only; the second half of the pair is passed as -1.
        IdCidPair idCidPair = new IdCidPair(columnDependency.getContainerId(), -1);
        if (idCidPairs.get(idCidPair) == null) {
          idCidPairs.put(idCidPair, order++);
        }
      }

      List<Resource> resolvedContainers = connection.getResources(new ArrayList<IdCidPair>(idCidPairs.keySet()));
      for (ColumnDependency<?> columnDependency : dependenciesToResolve) {
        IdCidPair idCidPair = new IdCidPair(columnDependency.getContainerId(), -1);
        Resource resolvedContainer = resolvedContainers.get(idCidPairs.get(idCidPair));
        if (!(resolvedContainer instanceof com.telrator.server.repository.Table ||
            resolvedContainer instanceof com.telrator.server.repository.Procedure)) {
          throw new IllegalStateException("" + resolvedContainer);
        }
        // The column path is the container's path with the dependency's name appended, keeping the
        // case stored in the dependency.
        Path path = new Path(resolvedContainer.getPath(), columnDependency.getName().toString());
        Resource dataSource = MetadataPrimitives.getParentDataSource(resolvedContainer);
        result.put(columnDependency, new ResolvedColumn(path, resolvedContainer, dataSource));
      }

      if (logger.isDebug()) {
        logger.debug("Resolved Column Dependencies: " + LS + result + LS);
      }

      return result;
    }
    
    /**
     * Fetches the repository column for each parser column by metadata id in one call and pairs
     * the i-th request with the i-th returned resource; the loop runs only as far as the returned
     * list.
     */
    public static Map<Column, com.telrator.server.repository.Column> resolveColumns(Set<Column> columns, 
                            RepositoryConnection connection) {
      Map<Column, com.telrator.server.repository.Column> result = new TreeMap<Column, com.telrator.server.repository.Column>();
      List<Column> columnsToResolve = new ArrayList<Column>();
      List<IdCidPair> idCidPairs = new ArrayList<IdCidPair>();

      for(Column column: columns) {
        columnsToResolve.add(column);
        idCidPairs.add(new IdCidPair(column.getMetadataId(), -1));
      }
      List<Resource> resolvedColumns = connection.getResources(idCidPairs);

      int numberOfResolvedColumns = resolvedColumns.size();
      for(int i = 0; i < numberOfResolvedColumns; ++i) {
        result.put(columnsToResolve.get(i), (com.telrator.server.repository.Column)resolvedColumns.get(i));
      }
      return result;
    }
    
  }

  /**
   * One dependency of an output column on a source column or on a literal, tagged with the clause
   * kind, a cardinality snapshot, a text annotation and a "line,column" position.
   */
  public static class ColumnDependency<T> implements Comparable<ColumnDependency<T>>, Cloneable {
    /**
     * Orders first by kind declaration order, then literals before columns; literals compare by
     * class simple name and then by value text, columns by metadata id and case-insensitive name.
     */
    private static final class Comparator implements java.util.Comparator<ColumnDependency<?>> {
      private static final Comparator INSTANCE = new Comparator();

      @Override
      public int compare(ColumnDependency<?> cd1, ColumnDependency<?> cd2) {
        int kind1Ordinal = cd1.kind.ordinal();
        int kind2Ordinal = cd2.kind.ordinal();

        // Example: a dependency of kind PO sorts before one of kind PI, because PO is declared
        // earlier in Kind.
        if (kind1Ordinal < kind2Ordinal) {
          return -1;
        } else if (kind1Ordinal > kind2Ordinal) {
          return 1;
        }

        if (cd1.isLiteral()) {
          if (cd2.isLiteral()) {
            int classNameComparison = cd1.value.getClass().getSimpleName().compareTo(cd2.value.getClass().getSimpleName());
            if (classNameComparison != 0) {
              return classNameComparison;
            }
            return ((Literal)cd1.value).getIafValue().toString().compareTo(((Literal)cd2.value).getIafValue().toString());
          } else {
            return -1;
          }
        }

        if (cd2.isLiteral()) {
          return 1;
        }

        return ColumnComparator.INSTANCE.compare((Column)cd1.value, (Column)cd2.value);
      }
    }



    /**
     * Shared empty context returned by getCardinalityContext when none was stored, so callers need
     * no null check; it must not be modified.
     */
    private static final CardinalityContext EMPTY_CARDINALITY_CONTEXT = new CardinalityContext();
    /**
     * Literal stored as the dependency for a star column reference, so all star references of one
     * kind merge into one entry.
     */
    private static final Literal STAR = new Literal(new StringValue("*"));

    /**
     * Clones the declared selectable and sets its value to its own text, so equality and hashing,
     * which use the value, tell declared selectables apart by their text.
     */
    private static final Literal getDeclaredColumnLiteral(DeclaredSelectable declaredSelectable) {
      DeclaredSelectable result = (DeclaredSelectable)declaredSelectable.cloneSelectable();
      result.setIafValue(new StringValue(declaredSelectable.toString()));
      return result;
    }

    public final Kind kind;
    public final T value;
    /**
     * Derived once in the constructor; every non-Column value counts as a literal in equals,
     * hashCode and the comparator.
     */
    private final boolean isColumn;
    private final CaseInsensitiveString columnName;
    final CardinalityContext cardinalityContext;
    /**
     * Package-visible map whose null key holds the set of describing texts; MergingMap unions the
     * maps of equal dependencies, and recursive mode replaces it with a single text.
     */
    Map<String, Set<String>> annotation;

    /**
     * Kind must be non-null; the cardinality context may be null and is then reported through the
     * shared empty one.
     */
    private ColumnDependency(Kind kind, T value, CardinalityContext cardinalityContext) {
      if (kind == null) {
        throw new IllegalStateException("Column dependency kind may not be null.");
      }

      this.kind = kind;
      this.value = value;
      this.cardinalityContext = cardinalityContext;
      isColumn = value instanceof Column;
      columnName = isColumn ? new CaseInsensitiveString(((Column)value).getName()) : null;
    }

    boolean isColumn() {
      return isColumn;
    }

    private boolean isLiteral() {
      return !isColumn;
    }

    public CardinalityContext getCardinalityContext() {
      return cardinalityContext == null ? EMPTY_CARDINALITY_CONTEXT : cardinalityContext;
    }

    /**
     * Can be called only once per dependency, a second call throws; the text is stored under a
     * null key in a fresh map.
     */
    private void setAnnotation(String annotationString) {
      if (annotation != null) {
        throw new IllegalStateException();
      }
      Set<String> annotationElement = new LinkedHashSet<String>(2);
      annotationElement.add(annotationString);
      Map<String, Set<String>> annotation = new LinkedHashMap<String, Set<String>>(2);
      annotation.put(null, annotationElement);
      this.annotation = annotation;
    }

    /**
     * Joins the texts of the first value set with ", or "; texts "SUM(a)" and "b" give "SUM(a), or
     * b", and a missing or empty annotation gives "".
     */
    @SuppressWarnings("unchecked")
    public String serializeAnnotation() {
      if (annotation == null) {
        return "";
      }

      Collection<Set<String>> annotationValues = annotation.values();
      if (annotationValues == null || annotationValues.isEmpty()) {
        return "";
      }

      return printDelimited((Collection<String>)annotationValues.iterator().next(), ", or ");
    }

    public Map<String, Set<String>> getAnnotation() {
      return annotation;
    }

    /**
     * Parsed "line,column" of the reference; empty until set.
     */
    String position = "";
    public String getPosition() {
      return position;
    }

    public void setPosition(String position) {
      this.position = position; 
    }
    /**
     * Only valid for column dependencies, so callers check isColumn first; the id is the metadata
     * id of the referenced table or stored procedure, and any other table reference throws.
     */
    int getContainerId() {
      Column columnValue = (Column)value;
      TableRef tableRef = columnValue.getTableRef();
      if (tableRef instanceof Table) {
        return ((Table)tableRef).getMetadataId();
      } else if (tableRef instanceof StoredProcedure) {
        return ((StoredProcedure)tableRef).getMetadataId();
      }
      throw new IllegalStateException(this + " tableRef = " + tableRef);
    }

    CaseInsensitiveString getName() {
      return columnName;
    }

    /**
     * Equality ignores cardinality, annotation and position: same kind, same value class, and
     * either equal literal values or the same metadata id with case-insensitively equal names.
     */
    @Override
    public boolean equals(Object o) {
      if (super.equals(o)) {
        return true;
      }

      if (!(o instanceof ColumnDependency<?>)) {
        return false;
      }

      ColumnDependency<?> other = (ColumnDependency<?>)o;
      if (other.kind != kind) {
        return false;
      }
      if (other.value.getClass() != value.getClass()) {
        return false;
      }

      if (isLiteral()) {
        return ((Literal)value).getIafValue().equals(((Literal)other.value).getIafValue());
      }

      Column thisColumn = (Column)value;
      Column otherColumn = (Column)other.value;
      return thisColumn.getMetadataId() == otherColumn.getMetadataId() &&
          nullEqualsIgnoreCase(thisColumn.getName(), otherColumn.getName());
    }

    /**
     * Column hashes use only kind and metadata id, so same-id columns with different names share a
     * bucket and are told apart by equals.
     */
    @Override
    public int hashCode() {
      int hash = kind.hashCode();

      if (isLiteral()) {
        return 31 * hash + value.getClass().getSimpleName().hashCode() + ((Literal)value).getIafValue().hashCode();
      }

      return 31 * hash + ((Column)value).getMetadataId();
    }

    @Override
    public String toString() {
      return value.toString();
    }

    @Override
    public int compareTo(ColumnDependency<T> other) {
      return Comparator.INSTANCE.compare(this, other);
    }

    public String report() {
      StringBuilder result = new StringBuilder();
      result.append("Kind = ").append(kind).append(LS);
      result.append("Value = ").append(value).append(LS);
      result.append("Cardinality Context = ").append(cardinalityContext).append(LS);
      result.append("Annotation = ").append(annotation).append(LS);
      return result.toString();
    }

    @Override
    public Object clone() {
      try {
        return super.clone();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }

    /**
     * Clause in which a dependency occurs; the declaration order is the primary sort key of
     * dependencies and toString gives the label text.
     */
    public enum Kind {
      W("in WITH clause"),
      PO("in SELECT clause as output"),
      PI("in SELECT clause as input"),
      F("in FROM clause"),
      S("in WHERE clause"),
      TS("in TIMESERIES clause"),
      G("in GROUP BY clause"),
      H("in HAVING clause"),
      T("in ORDER BY clause");

      private final String label;

      Kind(String label) {
        this.label = label;
      }

      @Override
      public String toString() {
        return label;
      }
    }

    /**
     * Keeps one entry per equal dependency and merges annotations into the first one stored; each
     * entry's key and value must be the same object, otherwise put throws.
     */
    private static class MergingMap extends LinkedHashMap<ColumnDependency<?>, ColumnDependency<?>> {

      @Override
      public ColumnDependency<?> put(ColumnDependency<?> key, ColumnDependency<?> value) {
        if (key == null) {
          throw new IllegalStateException();
        }
        if (key != value) {
          throw new IllegalStateException();
        }

        // The incoming dependency always gets a non-null annotation map before any merge.
        if (value.annotation == null) {
          value.annotation = new HashMap<String, Set<String>>();
        }
        ColumnDependency<?> existingColumnDependency = get(key);
        if (existingColumnDependency == null) {
          return super.put(key, value);
        }

        // An equal dependency already exists, so only its annotation map grows; the incoming
        // object is dropped and the existing one is returned.
        CollectionPrimitives.merge(existingColumnDependency.annotation, value.annotation);

        return existingColumnDependency;
      }
    }

    public static class InAccessible extends Literal {
      private static final InAccessible INSTANCE = new InAccessible();

      private InAccessible() {
        super(new StringValue(""));
      }
    }
  }

  /**
   * Dependency with a direct flag, used as DAG node payload; equality and hash include the flag,
   * so the same column reached directly and indirectly becomes two distinct nodes.
   */
  private static class TypeAwareColumnDependency<T> extends ColumnDependency<T> {
    private static class Comparator implements java.util.Comparator<TypeAwareColumnDependency<?>> {
      private static final TypeAwareColumnDependency.Comparator INSTANCE = new TypeAwareColumnDependency.Comparator();

      @Override
      public int compare(TypeAwareColumnDependency<?> o1, TypeAwareColumnDependency<?> o2) {
        int result = ColumnDependency.Comparator.INSTANCE.compare(o1, o2);
        if (result != 0) {
          return result;
        }

        // Ties are broken by the flag, with indirect before direct: o1 direct and o2 indirect
        // gives 1.
        return o1.direct ? o2.direct ? 0 : 1 : o2.direct ? -1 : 0;
      }
    }
    private final boolean direct;

    private TypeAwareColumnDependency(ColumnDependency<T> columnDependency, boolean direct) {
      // Keeps the source's kind, value, cardinality context and position, and shares the same
      // annotation map object rather than copying it.
      super(columnDependency.kind, columnDependency.value, columnDependency.cardinalityContext);
      annotation = columnDependency.annotation;
      position = columnDependency.position;
      this.direct = direct;
    }

    @Override
    public int hashCode() {
      return super.hashCode() + (direct ? 0 : 1);
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof TypeAwareColumnDependency<?>)) {
        return false;
      }

      TypeAwareColumnDependency<?> other = (TypeAwareColumnDependency<?>)o;
      if (!super.equals(other)) {
        return false;
      }

      return direct == other.direct;
    }
  }

  /**
   * Orders columns by metadata id and then by case-insensitive name; a column without a metadata
   * id (-1) throws.
   */
  private static class ColumnComparator implements java.util.Comparator<Column> {
    private static final ColumnComparator INSTANCE = new ColumnComparator(); 

    @Override
    public int compare(Column c1, Column c2) {
      int c1MetadataId = c1.getMetadataId();
      int c2MetadataId = c2.getMetadataId();

      if (c1MetadataId == -1) {
        throw new IllegalStateException("Unexpected column dependency with no metadata id: " + c1);
      }
      if (c2MetadataId == -1) {
        throw new IllegalStateException("Unexpected column dependency with no metadata id: " + c2);
      }

      int idDiff = c1MetadataId - c2MetadataId;
      if (idDiff != 0) {
        return idDiff;
      }

      return compareToIgnoreCase(c1.getName(), c2.getName());
    }
  }

  /**
   * In ANALYZE_DEPENDENCIES only select-list expressions are analyzed; ANALYZE_DEPENDENTS also
   * walks input-only function arguments, CASE conditions and references outside the outermost
   * select list.
   */
  public enum Mode {
    ANALYZE_DEPENDENCIES, ANALYZE_DEPENDENTS
  }


  /**
   * Non-recursive shortcut with no WITH analyzers handed in; any exception is wrapped in
   * IllegalStateException.
   */
  public static ColumnLineageAnalyzer analyze(SQLTable view, QueryExpression queryExpression, 
      Set<CaseInsensitiveString> columnFilter, 
      Mode mode, RootContext rootContext, ColumnLineageAnalyzer parent) {
    try {
      return analyze(view, queryExpression, columnFilter, null, mode, rootContext, null, false, parent);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Recursive mode follows dependencies through views in the repository and may not be given WITH
   * analyzers; otherwise a single analyzer runs both passes over the given query.
   */
  public static ColumnLineageAnalyzer analyze(SQLTable view, QueryExpression queryExpression, 
      Set<CaseInsensitiveString> columnFilter, 
      Map<String, ColumnLineageAnalyzer> withElementColumnDependencyAnalyzers,
      Mode mode, RootContext rootContext, Boolean ignoreCaches, boolean recursively, 
      ColumnLineageAnalyzer parent) throws Exception {
    if (recursively && withElementColumnDependencyAnalyzers != null) {
      throw new IllegalStateException(withElementColumnDependencyAnalyzers.keySet().toString());
    }

    if (recursively) {
      // Builds one DAG per root column of the view, expanding round by round through the views it
      // depends on.
      ColumnLineageDAGs columnLineageDAGs = ColumnLineageDAGs.fromRootColumns(view, columnFilter, ignoreCaches);
      if (logger.isDebug()) {
        logger.debug("Column Lineage DAGs" + LS + columnLineageDAGs);
      }
      return columnLineageDAGs.toColumnLineageAnalyzer(view, queryExpression, columnFilter, mode, rootContext);
    } else {
      ColumnLineageAnalyzer columnDependencyAnalyzer = new ColumnLineageAnalyzer(view, queryExpression, columnFilter, mode, 
          rootContext, 0, withElementColumnDependencyAnalyzers, parent);
      columnDependencyAnalyzer.doAnalyze();
      if (logger.isDebug()) {
        logger.debug(columnDependencyAnalyzer.report());
      }

      return columnDependencyAnalyzer;
    }
  }

  /**
   * Wraps the outermost expression of the projection being analyzed; it matches by identity and
   * caches its display text.
   */
  private static class SelectableAdapter {
    private final Selectable selectable;
    private String toString;

    private SelectableAdapter(Selectable selectable) {
      this.selectable = selectable;
    }

    private boolean isAdapterOf(Selectable selectable) {
      return this.selectable == selectable;
    }

    /**
     * Display text is the column name for columns, the timeseries text for slice-time selectables,
     * and toString otherwise; it is computed on first use and cached.
     */
    @Override
    public String toString() {
      if (toString != null) {
        return toString;
      }
      toString = selectable instanceof Column ? selectable.getName() : selectable.toString();

      if (selectable instanceof Column) {
        toString = selectable.getName();
      } else if (selectable instanceof SliceTimeSelectable) {
        toString = ((SliceTimeSelectable)selectable).toTimeseriesString();
      } else {
        toString = selectable.toString();
      }
      return toString;
    }
  }

  /**
   * Phase-two visitor for one projection name. It reads derived-table and WITH analyzers of the
   * enclosing analyzer, registers each column or literal leaf in columnDependencies at nesting
   * level zero and in indirectColumns otherwise, and records the current classifier and
   * cardinality snapshot with each.
   */
  private class Phase2ColumnDependencyAnalyzer extends AbstractASTVisitor {
    private final ColumnLineageAnalyzer phase1ColumnLineageAnalyzer;
    private final String projectionName;
    private final Map<ColumnDependency<?>, ColumnDependency<?>> columnDependencies;
    private final Map<ColumnDependency<?>, ColumnDependency<?>> indirectColumns;
    /**
     * Number of enclosing functions, analytic functions or CASE conditions; zero means the leaf's
     * value reaches the output unchanged.
     */
    private int indirectLevel = 0;
    /**
     * Holds at most the outermost expression: it is pushed only when the stack is empty and popped
     * by the postVisit of that same object.
     */
    private final Stack<SelectableAdapter> contextSelectables;
    private final CardinalityContext cardinalityContext;
    /**
     * Kind given to new dependencies; it starts from the root context's kind or PO and is switched
     * to PI while input-only arguments or CASE conditions are walked.
     */
    private Kind classifier;

    private Phase2ColumnDependencyAnalyzer(String projectionName, ColumnLineageAnalyzer phase1ColumnLineageAnalyzer) {

      this.phase1ColumnLineageAnalyzer = phase1ColumnLineageAnalyzer;
      this.projectionName = projectionName;
      columnDependencies = new ColumnDependency.MergingMap();
      indirectColumns = new ColumnDependency.MergingMap();
      contextSelectables = new Stack<SelectableAdapter>();
      cardinalityContext = new CardinalityContext();
      classifier = rootContext == null || rootContext.getLeft() == null ? Kind.PO : rootContext.getLeft();
    }

    @Override
    protected boolean preVisit(AnalyticalFunction analyticalFunction) {
      // Becomes the context only when it is the outermost expression of the projection.
      if (contextSelectables.isEmpty()) {
        contextSelectables.push(new SelectableAdapter(analyticalFunction));
      }

      indirectLevel++;
      cardinalityContext.analyticCount++;
      return true;
    }

    @Override
    protected void postVisit(AnalyticalFunction analyticalFunction) {
      // Undoes both increments from preVisit, so nesting counts stay balanced when siblings are
      // visited.
      indirectLevel--;
      cardinalityContext.analyticCount--;
      if (contextSelectables.peek().isAdapterOf(analyticalFunction)) {
        contextSelectables.pop();
      }
    }

    /**
     * Walks main arguments by lineage flags, then KEEP, PARTITION BY, ORDER BY and window-frame
     * parts, all one level deeper; e.g. a top-level SUM(x) OVER (PARTITION BY y) makes y indirect,
     * and x too unless its parameter is direct-out.
     */
    @Override
    public void visit(AnalyticalFunction analyticalFunction) {
      if (preVisit(analyticalFunction)) {
        Map<Integer, ParameterLineageInfo> parameterLineageInfos = getParameterLineageInfo(analyticalFunction);

        int mainArgSize = getEffectiveArgumentSize(analyticalFunction);
        for (int i = 0; i < mainArgSize; i++) {
          // With no lineage information every main argument is walked at the deeper level.
          if (parameterLineageInfos == null) {
            analyticalFunction.getMainArgument(i).accept(this);
            continue;
          }
          ParameterLineageInfo parameterLineageInfo = parameterLineageInfos.get(i);
          if (parameterLineageInfo == null) {
            analyticalFunction.getArgument(i).accept(this);
          } else if (parameterLineageInfo.isDirectOut()) {
            // A direct-out argument is walked one level shallower, cancelling this function's own
            // increment, so a column passed straight through stays direct.
            indirectLevel--;
            analyticalFunction.getArgument(i).accept(this);
            indirectLevel++;
          } else if (parameterLineageInfo.isInputOnly()) {
            Kind currentClassifier = classifier;
            if (currentClassifier == Kind.PO) {
              classifier = Kind.PI;
            }

            if (mode == Mode.ANALYZE_DEPENDENTS) {
              analyticalFunction.getArgument(i).accept(this);
            }

            // Restores the classifier so later arguments are classified as before.
            if (currentClassifier != classifier) {
              classifier = currentClassifier;
            }
          }
        }

        if (analyticalFunction.hasKeepSpecification()) {
          int keepOrderBySize = analyticalFunction.getKeepOrderBySize(); 
          for (int i = 0; i < keepOrderBySize; i++) {
            Selectable keepOrderBySelectable = analyticalFunction.getKeepOrderBySelectable(i);
            if (keepOrderBySelectable != null) {
              keepOrderBySelectable.accept(this);
            }
          }
        }

        if (analyticalFunction.hasPartitionByClause()) {
          int partitionBySize = analyticalFunction.getPartitionBySize();
          for (int i = 0; i < partitionBySize; i++) {
            Selectable partitionBySelectable = analyticalFunction.getPartitionBySelectable(i);
            if (partitionBySelectable != null) {
              partitionBySelectable.accept(this);
            }
          }
        }

        if (analyticalFunction.hasOrderByClause()) {
          int orderBySize = analyticalFunction.getOrderBySize();
          for (int i = 0; i < orderBySize; i++) {
            Selectable orderBySelectable = analyticalFunction.getOrderBySelectable(i);
            if (orderBySelectable != null) {
              orderBySelectable.accept(this);
            }
          }
          // Window-frame parts are walked only when an ORDER BY clause is present.
          if (analyticalFunction.hasWindowingClause()) {
            analyticalFunction.getWindowFrameUnit().accept(this);

            Literal windowFrameStartLiteral = analyticalFunction.getWindowFrameStartLiteral();
            if (windowFrameStartLiteral != null) {
              windowFrameStartLiteral.accept(this);
            }
            if (analyticalFunction.hasWindowFrameStartSelectable()) {
              analyticalFunction.getWindowFrameStartSelectable().accept(this);
            }

            Literal windowFrameEndLiteral = analyticalFunction.getWindowFrameEndLiteral();
            if (windowFrameEndLiteral != null) {
              windowFrameEndLiteral.accept(this);
            }
            if (analyticalFunction.hasWindowFrameEndSelectable()) {
              analyticalFunction.getWindowFrameEndSelectable().accept(this);
            }
          }
        }
      }

      postVisit(analyticalFunction);
    }

    @Override
    protected boolean preVisit(CaseExpression caseExpression) {
      // CASE does not raise the nesting level itself; only its WHEN conditions are nested.
      if (contextSelectables.isEmpty()) {
        contextSelectables.push(new SelectableAdapter(caseExpression));
      }
      return true;
    }

    /**
     * WHEN conditions are walked one level deeper, as PI and only in dependents mode; THEN results
     * and ELSE are walked at the current level, so a column returned by a THEN branch stays
     * direct.
     */
    @Override 
    public void visit(CaseExpression caseExpression) {
      if (preVisit(caseExpression)) {
        int whenClauseSize = caseExpression.whenClauseSize();
        for (int i = 0; i < whenClauseSize; i++) {
          indirectLevel++;

          Kind oldClassifier = classifier;
          if (oldClassifier == Kind.PO) {
            classifier = Kind.PI;
          }

          if (mode == Mode.ANALYZE_DEPENDENTS) {
            caseExpression.getWhenClauseWhereNode(i).accept(this);
          }

          if (oldClassifier != classifier) {
            classifier = oldClassifier;
          }

          indirectLevel--;
          caseExpression.getWhenClauseSelectable(i).accept(this);
        }

        caseExpression.getElse().accept(this);
      }

      postVisit(caseExpression);
    }

    @Override
    protected void postVisit(CaseExpression caseExpression) {
      if (contextSelectables.peek().isAdapterOf(caseExpression)) {
        contextSelectables.pop();
      }
    }

    /**
     * Registers a column leaf; correlated columns are skipped. Returning false stops the base
     * visitor from descending into the column.
     */
    @Override
    protected boolean preVisit(Column column) {
      if (column.isCorrelated()) {
        return false;
      }

      if (contextSelectables.isEmpty()) {
        contextSelectables.push(new SelectableAdapter(column));
      }

      TableRef columnTableRef = column.getTableRef();
      CaseInsensitiveString columnName = new CaseInsensitiveString(column.getName());
      String position = column.getParsedLineNumber() + "," + column.getParsedColumnNumber();

      // A derived-table column is replaced by that table's own dependencies for the same name: its
      // direct ones stay direct only at nesting level zero, its indirect ones are always indirect.
      if (columnTableRef instanceof DerivedTable) {
        ColumnLineageAnalyzer columnDependencyAnalyzer = derivedTableColumnDependencyAnalyzers.get(columnTableRef);

        for (ColumnDependency<?> directColumnDependency : columnDependencyAnalyzer.directColumnDependencies.get(columnName)) {
          registerDerivedColumnDependency(columnName.toString(), directColumnDependency, indirectLevel == 0, position);
        }
        for (ColumnDependency<?> indirectColumnDependency : columnDependencyAnalyzer.indirectColumnDependencies.get(columnName)) {
          registerDerivedColumnDependency(columnName.toString(), indirectColumnDependency, false, position);
        }
      } else if (columnTableRef instanceof Table && ((Table)columnTableRef).isWithExpression()) {
        Table table = (Table)columnTableRef;
        ColumnLineageAnalyzer columnDependencyAnalyzer = withElementColumnDependencyAnalyzers.get(table.getWith().getName());

        for (ColumnDependency<?> directColumnDependency : columnDependencyAnalyzer.directColumnDependencies.get(columnName)) {
          registerDerivedColumnDependency(columnName.toString(), directColumnDependency, indirectLevel == 0, position);
        }
        for (ColumnDependency<?> indirectColumnDependency : columnDependencyAnalyzer.indirectColumnDependencies.get(columnName)) {
          registerDerivedColumnDependency(columnName.toString(), indirectColumnDependency, false, position);
        }
      } else {
        // A star reference is stored as the shared STAR literal; a base column needs a metadata
        // id, and anything else throws.
        if (column.isStar()) {
          registerLiteralDependency(ColumnDependency.STAR, position);
        } else if (column.getMetadataId() != -1) {
          registerColumnDependency(column, position);
        } else {
          throw new IllegalStateException("Unexpected column table reference type: " +
              (column.getTableRef() == null ? "null" : column.getTableRef().getClass()) + " column " + column);
        }
      }

      // Pops the column only when it was itself the whole projection expression.
      if (contextSelectables.peek().isAdapterOf(column)) {
        contextSelectables.pop();
      }
      return false;
    }

    @Override
    protected boolean preVisit(DeclaredSelectable declaredSelectable) {
      // Declared selectables are only recorded at the top level; nested ones are logged and
      // skipped.
      if (indirectLevel > 0) {
        logger.warn("Encountered declared selectable " + declaredSelectable + " at level: " + indirectLevel);
        return false;
      }

      if (contextSelectables.isEmpty()) {
        contextSelectables.push(new SelectableAdapter(declaredSelectable));
      }
      String position = declaredSelectable.getParsedLineNumber() + "," + declaredSelectable.getParsedColumnNumber();
      // Stored as a literal whose value is the selectable's text, so different declared
      // selectables stay separate entries.
      registerLiteralDependency(ColumnDependency.getDeclaredColumnLiteral(declaredSelectable), position);
      return true;
    }

    @Override
    protected void postVisit(DeclaredSelectable declaredSelectable) {
      // Mirrors preVisit so that a skipped declared selectable never pops the stack.
      if (indirectLevel > 0) {
        logger.warn("Encountered declared selectable " + declaredSelectable + " at level: " + indirectLevel);
        return;
      }

      if (contextSelectables.peek().isAdapterOf(declaredSelectable)) {
        contextSelectables.pop();
      }
    }

    @Override
    protected boolean preVisit(Function function) {
      // Every function raises the nesting level, and aggregate or timeseries-aggregate functions
      // also raise the aggregate count.
      if (contextSelectables.isEmpty()) {
        contextSelectables.push(new SelectableAdapter(function));
      }
      indirectLevel++;

      if (function.isAggregate() || function.isTimeseriesAggregate()) {
        cardinalityContext.aggregateCount++;
      }

      return true;
    }

    /**
     * Same argument rules as for analytical functions, applied to all arguments: direct-out
     * arguments are walked at the caller's level, input-only ones as PI and only in dependents
     * mode.
     */
    @Override
    public void visit(Function function) {
      if (preVisit(function)) {
        Map<Integer, ParameterLineageInfo> parameterLineageInfos = getParameterLineageInfo(function);
        int argSize = function.argSize();
        for (int i = 0; i < argSize; i++) {
          if (parameterLineageInfos == null) {
            function.getArgument(i).accept(this);
            continue;
          }

          ParameterLineageInfo parameterLineageInfo = parameterLineageInfos.get(i);
          if (parameterLineageInfo == null) {
            function.getArgument(i).accept(this);
          } else if (parameterLineageInfo.isDirectOut()) {
            indirectLevel--;
            function.getArgument(i).accept(this);
            indirectLevel++;
          } else if (parameterLineageInfo.isInputOnly()) {
            Kind currentClassifier = classifier;
            if (currentClassifier == Kind.PO) {
              classifier = Kind.PI;
            }

            if (mode == Mode.ANALYZE_DEPENDENTS) {
              function.getArgument(i).accept(this);
            }

            if (currentClassifier != classifier) {
              classifier = currentClassifier;
            }
          }
        }
      }

      postVisit(function);
    }

    @Override
    protected boolean preVisit(Literal literal) {
      // A literal that is the whole projection is pushed briefly, so registerLiteralDependency
      // finds itself as context and adds no annotation; it is popped before returning.
      boolean pushLiteral = contextSelectables.isEmpty();
      if (pushLiteral) {
        contextSelectables.push(new SelectableAdapter(literal));
      }

      String position = literal.getParsedLineNumber() + "," + literal.getParsedColumnNumber();
      registerLiteralDependency(literal, position);

      if (pushLiteral) {
        contextSelectables.pop();
      }
      return true;
    }

    @Override
    protected void postVisit(Function function) {
      // Undoes the increments made in preVisit for the same function.
      indirectLevel--;

      if (function.isAggregate() || function.isTimeseriesAggregate()) {
        cardinalityContext.aggregateCount--;
      }

      if (contextSelectables.peek().isAdapterOf(function)) {
        contextSelectables.pop();
      }
    }

    /**
     * Analyzes a scalar subquery in its own analyzer, labelled PI with the subquery's text, and
     * folds its results in. Its direct dependencies stay direct only at nesting level zero, its
     * indirect ones stay indirect, and its non-projection dependencies go to the enclosing
     * phase-one analyzer.
     */
    @Override
    protected boolean preVisit(SubquerySelectable subquery) {
      if (contextSelectables.isEmpty()) {
        contextSelectables.push(new SelectableAdapter(subquery));
      }

      RootContext rootContext = new RootContext();
      rootContext.setContextSelectable(Kind.PI, subquery);
      ColumnLineageAnalyzer columnDependencyAnalyzer = 
          analyze(null, subquery.getQuery(), null, mode, rootContext, phase1ColumnLineageAnalyzer);

      String position = subquery.getParsedLineNumber() + "," + subquery.getParsedColumnNumber();

      for (Set<ColumnDependency<?>> columnDependencies : columnDependencyAnalyzer.directColumnDependencies.values()) {
        for (ColumnDependency<?> columnDependency : columnDependencies) {
          registerDerivedColumnDependency(null, columnDependency, indirectLevel == 0, position);
        }
      }
      for (Set<ColumnDependency<?>> indirectColumns : columnDependencyAnalyzer.indirectColumnDependencies.values()) {
        for (ColumnDependency<?> columnDependency : indirectColumns) {
          registerDerivedColumnDependency(null, columnDependency, false, position);
        }
      }

      nonProjectionDependencies.putAll(columnDependencyAnalyzer.nonProjectionDependencies);
      return false;
    }

    @Override
    protected void postVisit(SubquerySelectable subquery) {
      if (contextSelectables.peek().isAdapterOf(subquery)) {
        contextSelectables.pop();
      }
    }

    /**
     * A query met directly is handled as if it were wrapped in a scalar subquery.
     */
    @Override
    public void visit(NonJoinQueryExpression query) {
      doVisit(query);
    }

    @Override
    public void visit(Select query) {
      doVisit(query);
    }

    /**
     * The wrapper is created here, so postVisit pops it by identity only when it was pushed as the
     * outermost expression.
     */
    private void doVisit(QueryExpression query) {
      SubquerySelectable subquery = new SubquerySelectable(query);
      preVisit(subquery);
      postVisit(subquery);
    }

    /**
     * Records a base column; it is annotated with the outermost expression's text when nested or
     * when that text differs from the projection name. Column a projected as a gets no annotation,
     * b aliased as a gets "b".
     */
    private void registerColumnDependency(Column column, String position) {
      ColumnDependency<?> columnDependency = new ColumnDependency<Column>(classifier, column,
          (CardinalityContext)cardinalityContext.clone());
      columnDependency.setPosition(position);
      if (indirectLevel > 0 || !projectionName.equals(contextSelectables.peek().toString())) {
        columnDependency.setAnnotation(contextSelectables.peek().toString());
      }

      if (indirectLevel > 0) {
        indirectColumns.put(columnDependency, columnDependency);
      } else {
        columnDependencies.put(columnDependency, columnDependency);
      }
    }

    /**
     * Re-registers a dependency found by another analyzer under this level's classifier and
     * cardinality snapshot, keeping its value; direct decides which map receives it.
     */
    private void registerDerivedColumnDependency(String aliasedName, ColumnDependency<?> derivedColumnDependency,
        boolean direct, String position) {
      ColumnDependency<?> columnDependency = new ColumnDependency<Object>(classifier, derivedColumnDependency.value,
          (CardinalityContext)cardinalityContext.clone());
      columnDependency.setPosition(position);
      String serializedAnnotation = derivedColumnDependency.serializeAnnotation();
      // Example: outer expression SUM(x) over a derived column x whose inner annotation is "a+b"
      // gives "SUM(x) where x = {a+b}"; without an alias or inner annotation only the outer text
      // is kept.
      columnDependency.setAnnotation(contextSelectables.peek() +
          (aliasedName == null || serializedAnnotation.isEmpty() ?
              "" : " where " + aliasedName + " = {" + serializedAnnotation + "}"));
      if (direct) {
        columnDependencies.put(columnDependency, columnDependency);
      } else {
        indirectColumns.put(columnDependency, columnDependency);
      }
    }

    /**
     * Literal leaves are annotated with the outermost expression unless the literal is itself that
     * expression.
     */
    private void registerLiteralDependency(Literal literal, String position) {
      ColumnDependency<Literal> columnDependency = new ColumnDependency<Literal>(classifier, literal,
          (CardinalityContext)cardinalityContext.clone());
      columnDependency.setPosition(position);
      if (!contextSelectables.peek().isAdapterOf(literal)) {
        columnDependency.setAnnotation(contextSelectables.peek().toString());
      }

      if (indirectLevel > 0) {
        indirectColumns.put(columnDependency, columnDependency);
      } else {
        columnDependencies.put(columnDependency, columnDependency);
      }
    }
  }

  /**
   * One lineage DAG per root view column, built breadth-first across views; nodes are typed
   * dependencies, edges carry annotation texts, and leaves are literals or columns of non-view
   * containers.
   */
  private static class ColumnLineageDAGs {
    /**
     * Insertion order follows the root nodes, and buildDAGs relies on it to pair each DAG with its
     * pending list.
     */
    private final LinkedHashMap<Node, ColumnLineageDAG> dags;

    private ColumnLineageDAGs(Set<Node> rootNodes, RepositoryConnection connection, Boolean ignoreCaches) 
        throws Exception {
      dags = new LinkedHashMap<Node, ColumnLineageAnalyzer.ColumnLineageDAGs.ColumnLineageDAG>();
      for (Node rootNode : rootNodes) {
        dags.put(rootNode, new ColumnLineageDAG(rootNode));
      }

      buildDAGs(rootNodes, connection, ignoreCaches);
    }

    /**
     * Builds a parser column for each repository column of the view that passes the filter, with
     * the view's id as container and the column's id as metadata id; each root is a direct PO
     * dependency with no cardinality context.
     */
    private static ColumnLineageDAGs fromRootColumns(SQLTable view, Set<CaseInsensitiveString> columnFilter,
        Boolean ignoreCaches)
        throws Exception {
      Set<Node> nodes = new LinkedHashSet<Node>();
      Table table = new Table(null, null, view.getName());
      table.setMetadataId(view.getId());

      for (com.telrator.server.repository.Column rootColumn : view.getColumns()) {
        if (columnFilter == null ||
            columnFilter.contains(new CaseInsensitiveString(rootColumn.getName()))) {
          Column column = new Column(rootColumn.getName(), null, table);
          column.setMetadataId(rootColumn.getId());
          ColumnLineageAnalyzer.ColumnDependency<Column> columnDependency = 
              new ColumnLineageAnalyzer.ColumnDependency<Column>(Kind.PO, column, null);
          columnDependency.setPosition(column.getParsedLineNumber() + "," + column.getParsedColumnNumber());

          TypeAwareColumnDependency<Column> typeAwareColumnDependency =
              new TypeAwareColumnDependency<Column>(columnDependency, true);
          Node node = new Node(typeAwareColumnDependency, true);

          nodes.add(node);
        }
      }
      return new ColumnLineageDAGs(nodes, view.getConnection(), ignoreCaches);
    }

    /**
     * Works in rounds: collects all pending column nodes by container id, fetches those containers
     * once, and analyzes each view once for just the requested names in dependencies mode. Each
     * pending node is then expanded into child nodes; the loop ends when a round adds no new
     * nodes.
     */
    private void buildDAGs(Set<Node> rootNodes, RepositoryConnection connection,
        Boolean ignoreCaches) throws Exception {
      List<List<Node>> todo = new ArrayList<List<Node>>();
      int todoCount = 0;
      for (Node rootNode : rootNodes) {
        List<Node> todoPerRootNode = new ArrayList<Node>();
        todoPerRootNode.add(rootNode);
        todo.add(todoPerRootNode);
        todoCount++;
      }

      while (todoCount > 0) {
        todoCount = 0;

        Map<Integer, Set<CaseInsensitiveString>> todoViews = new HashMap<Integer, Set<CaseInsensitiveString>>(); 

        for (List<Node> todoPerRootNode : todo) {
          for (Node todoNode : todoPerRootNode) {
            if (todoNode.isColumn()) {
              // Groups the requested column names by container id, so a view needed by several
              // roots is analyzed only once per round.
              addNestedElement(todoNode.getContainerId(), todoViews, HashSet.class, todoNode.getName());
            }
          }
        }

        Map<Integer, Resource> resourceMap = new HashMap<Integer, Resource>();
        List<IdCidPair> idCidPairs = new ArrayList<IdCidPair>();

        List<Integer> resourceIds = new ArrayList<Integer>(todoViews.keySet());
        for (Integer resourceId : resourceIds) {
          idCidPairs.add(new IdCidPair(resourceId, -1));
        }

        List<Resource> resources = connection.getResources(idCidPairs);
        for (int i = 0; i < resources.size(); i++) {
          // Pairs ids and resources by position, which assumes the returned list follows request
          // order.
          resourceMap.put(resourceIds.get(i), resources.get(i));
        }

        Map<Integer, ColumnLineageAnalyzer> viewAnalyzers = new HashMap<Integer, ColumnLineageAnalyzer>();

        for (Map.Entry<Integer, Set<CaseInsensitiveString>> todoView : todoViews.entrySet()) {
          Resource resource = resourceMap.get(todoView.getKey());
          // Tables and procedures get no analyzer here, so their column nodes become leaves below.
          if (!(resource instanceof SQLTable)) {
            continue;
          }

          SQLTable sqlTable = (SQLTable)resource;
          String impactMessage = sqlTable.getImpactMessage();
          // A view carrying an impact message aborts the whole analysis with an exception.
          if (impactMessage != null) {
            throw new Exception("View " + sqlTable.getPath() + " is impacted: " + 
                sqlTable.getImpactMessage() + ". Column dependency analysis cannot be performed.");
          }

          QueryExpression sqlTableQueryExpression = Resolver.parseAndResolve(sqlTable, ignoreCaches);
          ColumnLineageAnalyzer viewAnalyzer = null;
          viewAnalyzer = ColumnLineageAnalyzer.analyze(sqlTable, sqlTableQueryExpression, todoView.getValue(), 
              ColumnLineageAnalyzer.Mode.ANALYZE_DEPENDENCIES, null, null);
          viewAnalyzers.put(todoView.getKey(), viewAnalyzer);
        }

        List<Node> newTodoNodes = new ArrayList<Node>();

        Iterator<Entry<Node, ColumnLineageAnalyzer.ColumnLineageDAGs.ColumnLineageDAG>> 
        dagsIterator = dags.entrySet().iterator();

        // Pending lists and DAGs are walked side by side; both were created in the same root-node
        // order.
        for (List<Node> todoPerRootNode : todo) {
          ColumnLineageAnalyzer.ColumnLineageDAGs.ColumnLineageDAG currentDAG = dagsIterator.next().getValue();
          newTodoNodes.clear();

          Iterator<Node> it = todoPerRootNode.iterator();
          while (it.hasNext()) {
            Node oldTodoNode = it.next();
            // Each processed node is removed, so after the loop the list holds only nodes added
            // for the next round.
            it.remove();

            if (!oldTodoNode.isColumn()) {
              currentDAG.addLeaf(oldTodoNode);
              continue;
            }

            Resource oldTodoNodeResource = resourceMap.get(oldTodoNode.getContainerId());
            oldTodoNode.setContainerPath(oldTodoNodeResource.getPath());

            ColumnLineageAnalyzer viewAnalyzer = viewAnalyzers.get(oldTodoNode.getContainerId());
            if (viewAnalyzer == null) {
              currentDAG.addLeaf(oldTodoNode);
              continue;
            }

            for (ColumnLineageAnalyzer.ColumnDependency<?> directColumnDependency : 
            viewAnalyzer.directColumnDependencies.get(oldTodoNode.getName())) {
              // A direct dependency keeps the parent's direct flag, so a node is direct only if
              // every step from the root was direct; indirect dependencies are always indirect.
              Node newNode = new Node(new TypeAwareColumnDependency(
                  directColumnDependency, oldTodoNode.isDirect()), false);
              // addEdge returns null for nodes already in this DAG and for literal leaves, so each
              // column node is expanded at most once per DAG.
              newNode = currentDAG.addEdge(oldTodoNode, newNode);
              if (newNode != null) {
                newTodoNodes.add(newNode);
              }
            }

            for (ColumnLineageAnalyzer.ColumnDependency<?> indirectColumnDependency : 
            viewAnalyzer.indirectColumnDependencies.get(oldTodoNode.getName())) {
              Node newNode = new Node(new TypeAwareColumnDependency(
                  indirectColumnDependency, false), false);
              newNode = currentDAG.addEdge(oldTodoNode, newNode);
              if (newNode != null) {
                newTodoNodes.add(newNode);
              }
            }
          }

          if (!newTodoNodes.isEmpty()) {
            todoPerRootNode.addAll(newTodoNodes);
            todoCount += newTodoNodes.size();
          }
        }
      }
    }

    /**
     * Builds an analyzer without running either pass: for each root name, every DAG leaf becomes a
     * dependency with its kind, value and position, annotated with the path text and given
     * cardinality summed along those paths.
     */
    private ColumnLineageAnalyzer toColumnLineageAnalyzer(SQLTable view, QueryExpression queryExpression,
        Set<CaseInsensitiveString> columnFilter,
        Mode mode, RootContext rootContext) {
      ColumnLineageAnalyzer columnLineageAnalyzer = new ColumnLineageAnalyzer(view, queryExpression, columnFilter, mode, 
          rootContext, 0, null, null);

      for (Map.Entry<Node, ColumnLineageAnalyzer.ColumnLineageDAGs.ColumnLineageDAG> entry : dags
          .entrySet()) {
        Set<ColumnLineageAnalyzer.ColumnDependency<?>> directColumnDependencies =
            new LinkedHashSet<ColumnLineageAnalyzer.ColumnDependency<?>>();
        columnLineageAnalyzer.directColumnDependencies.put(entry.getKey().getName(), directColumnDependencies);

        Set<ColumnLineageAnalyzer.ColumnDependency<?>> indirectColumnDependencies =
            new LinkedHashSet<ColumnLineageAnalyzer.ColumnDependency<?>>();
        columnLineageAnalyzer.indirectColumnDependencies.put(entry.getKey().getName(), indirectColumnDependencies);

        ColumnLineageAnalyzer.ColumnLineageDAGs.ColumnLineageDAG dag = entry.getValue();
        for (Node leafNode : dag.leafNodes) {
          Node reverseSubgraphRootLeafNode = leafNode.computeReverseSubGraph();
          CardinalityContext cardinalityContext = new CardinalityContext();
          String reverseTopologicalSort = reverseSubgraphRootLeafNode.computeReverseTopologicalSort(cardinalityContext);

          ColumnLineageAnalyzer.ColumnDependency<?> columnDependency = new ColumnLineageAnalyzer.ColumnDependency<Object>(
              leafNode.getKind(), leafNode.getValue(), cardinalityContext);
          columnDependency.setPosition(leafNode.getPosition());
          columnDependency.setAnnotation(reverseTopologicalSort);
          // The leaf's own direct flag decides the set; it is direct only when every edge on its
          // path was direct.
          if (leafNode.isDirect()) {
            directColumnDependencies.add(columnDependency);
          } else {
            indirectColumnDependencies.add(columnDependency);
          }
        }
      }

      return columnLineageAnalyzer;
    }

    @Override
    public String toString() {
      StringBuilder result = new StringBuilder();
      for (Map.Entry<Node, ColumnLineageAnalyzer.ColumnLineageDAGs.ColumnLineageDAG> entry : dags
          .entrySet()) {
        result.append("Root Node = " + entry.getKey() + LS)
              .append(TABS[1]).append("Column Lineage DAG = " + LS).append(entry.getValue()).append(LS);
      }

      return result.toString();
    }

    /**
     * Deduplicates nodes through a merging map, so a column reached along several paths is one
     * node with several parents; the root is registered with no parent.
     */
    private static class ColumnLineageDAG {
      private final Node rootNode;
      private final Map<Node, Node> seenNodes;
      private final Set<Node> leafNodes;

      private ColumnLineageDAG(Node rootNode) {
        this.rootNode = rootNode;
        seenNodes = new Node.MergingMap();
        seenNodes.put(rootNode, null);
        leafNodes = new LinkedHashSet<Node>();
      }

      /**
       * Records toNode as a child of fromNode, reusing an equal node already seen; it returns the
       * node only when it is new and a column, i.e. still to be expanded.
       */
      private Node addEdge(Node fromNode,
          Node toNode) {
        Node seenNode = seenNodes.put(toNode, fromNode);
        fromNode.addChild(seenNode != null ? seenNode : toNode);

        // Seen before: the edge is recorded but the node is not expanded again.
        if (seenNode != null) {
          return null;
        }
        // New non-column nodes are literals and become leaves at once.
        if (!toNode.isColumn()) {
          addLeaf(toNode);
          return null;
        }

        return toNode;
      }

      private void addLeaf(Node node) {
        leafNodes.add(node);
      }

      /**
       * Prints all edges from the root, then the leaves, then each leaf's path text.
       */
      @Override
      public String toString() {
        Set<Node> seen = new HashSet<Node>();
        StringBuilder builder = new StringBuilder();
        rootNode.printGraph(builder, seen);
        builder.append(LS + "LEAF NODES: " + LS);
        builder.append(printDelimited(leafNodes, ","));

        builder.append(LS + "LEAF NODES RTS: " + LS);
        for (Node leafNode : leafNodes) {
          Node reverseSubgraphRootLeafNode = leafNode.computeReverseSubGraph();
          builder.append(leafNode + " - RTS = " + reverseSubgraphRootLeafNode.computeReverseTopologicalSort(null) +
              LS);
        }

        return builder.toString();
      }
    }


    /**
     * DAG node wrapping a typed dependency. Parents is null only for roots, children exists only
     * for column payloads, and annotation maps each parent to the text of the edge from it.
     */
    private static class Node implements Comparable<Node>, Cloneable {
      /**
       * Keyed and valued by the same node; put takes the target node and the parent of the edge,
       * and stores the edge text under that parent.
       */
      private static class MergingMap extends LinkedHashMap <Node, Node> {

        @Override
        public Node put(Node toNode, Node fromNode) {
          Node existingToNode = get(toNode);
          // First time seen: the edge text is the payload's serialized annotation and put returns
          // null, which addEdge reads as new.
          if (existingToNode == null) {
            Map<Node, String> annotation = new HashMap<Node, String>();
            annotation.put(fromNode, toNode.payload.serializeAnnotation());
            toNode.setAnnotation(annotation);
            return super.put(toNode, toNode);
          }

          String annotation = existingToNode.getAnnotation().get(fromNode);
          String toNodeAnnotation = toNode.payload.serializeAnnotation();
          // Same parent reached again: differing texts are appended with ", or ", and an equal
          // text is not repeated.
          if (annotation != null) {
            annotation = annotation + (annotation.equals(toNodeAnnotation) ? "" : ", or " + toNodeAnnotation);
          } else {
            annotation = toNodeAnnotation;
          }

          existingToNode.getAnnotation().put(fromNode, annotation);
          return existingToNode;
        }
      }


      private final TypeAwareColumnDependency<?> payload;
      private Set<Node> parents;
      private Set<Node> children;
      private Map<Node, String> annotation;
      private Path containerPath;

      private Node(TypeAwareColumnDependency<?> payload, boolean root) {
        if (payload == null) {
          throw new IllegalArgumentException("Node payload may not be null.");
        }

        this.payload = payload;
        parents = root ? null : new HashSet<Node>(2);
        children = payload.isColumn() ? new TreeSet<Node>() : null;
        annotation = new HashMap<Node, String>();
      }

      /**
       * Identity of a node is its payload, so direct and indirect paths to a column stay separate
       * nodes.
       */
      @Override
      public int hashCode() {
        return payload.hashCode();
      }

      @Override 
      public boolean equals(Object o) {
        if (!(o instanceof Node)) {
          return false;
        }
        Node other = (Node)o;
        return payload.equals(other.payload);
      }

      @Override
      public int compareTo(Node other) {
        return TypeAwareColumnDependency.Comparator.INSTANCE.compare(payload, other.payload);
      }

      @Override
      public String toString() {
        return (isColumn() ?
            containerPath != null ? new Path(containerPath, getName().toString()).toString() : getName().toString() :
              payload.toString()) + (payload.direct ? "(direct)" : "(indirect)");
      }

      /**
       * The copy shares payload and annotation map but starts with empty parent and child sets, so
       * the reverse sub-graph can be linked afresh.
       */
      @Override
      protected Object clone() {
        Node clone = null;
        try {
          clone = (Node)super.clone();
        } catch (CloneNotSupportedException e) {
          throw new IllegalStateException(e);
        }
        clone.parents = new HashSet<Node>();
        clone.children = new HashSet<Node>();
        return clone;
      }

      /**
       * Prints a node's incoming edges only after all its parents have been visited; otherwise the
       * node is sent to the back of the queue. Children are put at the front, so printing runs
       * depth-first.
       */
      private void printGraph(StringBuilder builder, Set<Node> visited) {
        List<Node> todo = new ArrayList<Node>();
        todo.add(this);
        while (!todo.isEmpty()) {
          Node node = todo.remove(0);
          if (visited.contains(node)) {
            continue;
          }
          if (node.parents != null && !visited.containsAll(node.parents)) {
            todo.add(node);
            continue;
          }

          if (node.parents != null) {
            for (Node parent : node.parents) {
              String edge = node.annotation.get(parent);
              builder.append(parent + " -" + (edge == null || edge.isEmpty() ? "" : "[ " + edge + " ]") +
                  "-> " + node + LS);
            }
          }

          visited.add(node);
          if (node.children == null) {
            continue;
          }
          for (Node child : node.children) {
            todo.add(0, child);
          }
        }
      }

      /**
       * Copies this node and all its ancestors with only the edges on paths to this node, keeping
       * their direction, and returns the copy of this node; a map of built copies reuses one copy
       * per original node.
       */
      private Node computeReverseSubGraph() {
        Node result = (Node)clone();
        Map<Node, Node> built = 
            new HashMap<Node, Node>();
        built.put(this, result);

        List<Node> todo = new ArrayList<Node>();
        todo.add(this);

        while (!todo.isEmpty()) {
          Node old = todo.remove(0);
          if (old.parents == null) {
            continue;
          }

          for (Node oldParent : old.parents) {
            Node newParent = built.get(oldParent);
            if (newParent == null) {
              newParent = (Node)oldParent.clone();
              built.put(oldParent, newParent);
            }
            newParent.addChild(built.get(old));
            todo.add(oldParent);
          }
        }

        return result;
      }

      /**
       * Walks up from this node through parents and emits a node's outgoing edges only after all
       * its children are visited; each batch is prepended, so the text reads from the root down.
       * For a chain R to M to L: L emits nothing, M emits "M -> L", R prepends "R -> M".
       */
      private String computeReverseTopologicalSort(CardinalityContext cardinalityContext) {
        StringBuilder result = new StringBuilder();

        Set<Node> visited = new HashSet<Node>();
        List<Node> todo = new ArrayList<Node>();
        todo.add(this);

        while (!todo.isEmpty()) {
          Node node = todo.remove(0);
          if (visited.contains(node)) {
            continue;
          }

          // A node with unvisited children goes to the back of the queue and is taken again later.
          if (node.children != null && !visited.containsAll(node.children)) {
            todo.add(node);
            continue;
          }

          if (node.children != null) {
            for (Node child : node.children) {
              String edge = child.annotation.get(node);
              result.insert(0, node + " -" + (edge == null || edge.isEmpty() ? "" : "[ " + edge + " ]") +
                  "-> " + child + LS);
            }
          }

          visited.add(node);
          if (node.parents == null) {
            continue;
          }

          for (Node parent : node.parents) {
            todo.add(0, parent);
            // Sums the parents' cardinality contexts into the caller's context; a null argument,
            // as used for printing, skips this.
            if (cardinalityContext != null) {
              cardinalityContext.merge(parent.getCardinalityConntext());
            }
          }
        }

        return result.toString();
      }

      private boolean isDirect() {
        return payload.direct;
      }

      private Kind getKind() {
        return payload.kind;
      }

      private Object getValue() {
        return payload.value;
      }

      private boolean isColumn() {
        return payload.isColumn();
      }

      private ColumnLineageAnalyzer.CardinalityContext getCardinalityConntext() {
        return payload.cardinalityContext;
      }

      private Map<Node, String> getAnnotation() {
        return annotation;
      }

      private void setAnnotation(Map<Node, String> annotation) {
        this.annotation = annotation;
      }

      private int getContainerId() {
        return payload.getContainerId();
      }

      private CaseInsensitiveString getName() {
        return payload.getName();
      }

      private String getPosition() {
        return payload.getPosition(); 
      }

      /**
       * Links both directions; it needs non-null child and parent sets, so a literal node cannot
       * be a parent and a root cannot be a child.
       */
      private void addChild(Node childNode) {
        children.add(childNode);
        childNode.parents.add(this);
      }

      private void setContainerPath(Path containerPath) {
        this.containerPath = containerPath;
      }
    }
  }

  /* -------------------- section: instance data -------------------- */
  private final ColumnLineageAnalyzer parent;
  /**
   * Null for analyzers created for nested queries.
   */
  private final SQLTable view;
  private final QueryExpression queryExpression;
  private final Set<CaseInsensitiveString> columnFilter;
  private final Mode mode;
  /**
   * Outermost select-list expressions collected by projection name in phase one; several
   * expressions can share a name, e.g. one per UNION branch.
   */
  private final Map<CaseInsensitiveString, List<Selectable>> directSelectableDependencies;
  /**
   * Select-list expressions from the right side of an EXCEPT; their dependencies become
   * non-projection dependencies.
   */
  private final Map<CaseInsensitiveString, List<Selectable>> indirectSelectableDependencies;

  /**
   * Dependencies to non-projection elements. Derived tables, with elements, scalar subqueries and GROUP BY elements.
   */
  public final Map<ColumnDependency<?>, ColumnDependency<?>> nonProjectionDependencies;
  /**
   * Phase-two result for each projection name; these sets are read by outer analyzers and by DAG
   * building for the same name.
   */
  public final Map<CaseInsensitiveString, Set<ColumnDependency<?>>> directColumnDependencies;
  public final Map<CaseInsensitiveString, Set<ColumnDependency<?>>> indirectColumnDependencies;
  /**
   * Clause label applied to non-projection dependencies, changed while each clause is visited
   * unless this is an immutable copy.
   */
  private final RootContext rootContext;

  /**
   * One child analyzer per derived table, created the first time the table is visited.
   */
  private final Map<DerivedTable, ColumnLineageAnalyzer> derivedTableColumnDependencyAnalyzers;
  /**
   * A private copy of the caller's WITH analyzers, so elements analyzed here are added without
   * changing the caller's map.
   */
  private final Map<String, ColumnLineageAnalyzer> withElementColumnDependencyAnalyzers;

  /* -------------------- section: constructor -------------------- */

  private ColumnLineageAnalyzer(SQLTable view, QueryExpression queryExpression, Set<CaseInsensitiveString> columnFilter,
      Mode mode, RootContext rootContext, int projectionLevel,
      Map<String, ColumnLineageAnalyzer> withElementColumnDependencyAnalyzers, ColumnLineageAnalyzer parent) {
    this.parent = parent;
    this.view = view;
    this.queryExpression = queryExpression;
    this.columnFilter = columnFilter;
    this.mode = mode;
    directSelectableDependencies = new LinkedHashMap<CaseInsensitiveString, List<Selectable>>();
    indirectSelectableDependencies = new LinkedHashMap<CaseInsensitiveString, List<Selectable>>();
    nonProjectionDependencies = new ColumnDependency.MergingMap();
    directColumnDependencies = new LinkedHashMap<CaseInsensitiveString, Set<ColumnDependency<?>>>();
    indirectColumnDependencies = new LinkedHashMap<CaseInsensitiveString, Set<ColumnDependency<?>>>();
    // A mutable context is created only for a null context outside dependencies mode; in every
    // other case the copy is immutable, with an empty kind and label when the given context is
    // null.
    if (rootContext == null && mode != Mode.ANALYZE_DEPENDENCIES) {
      this.rootContext = new RootContext();
    } else {
      this.rootContext = new RootContext(rootContext);
    }
    // Starts at 0 for top-level analyzers and at 1 for EXISTS, IN and quantified subqueries, whose
    // own SELECT then reaches 2, so their select list is not collected as output.
    this.projectionLevel = projectionLevel;
    derivedTableColumnDependencyAnalyzers = new HashMap<DerivedTable, ColumnLineageAnalyzer>();
    this.withElementColumnDependencyAnalyzers = new HashMap<String, ColumnLineageAnalyzer>();
    if (withElementColumnDependencyAnalyzers != null) {
      this.withElementColumnDependencyAnalyzers.putAll(withElementColumnDependencyAnalyzers);
    }
  }

  /**
   * Phase one must finish first, because phase two reads the derived-table and WITH analyzers and
   * the selectable lists that it fills.
   */
  private void doAnalyze() {
    if (logger.isDebug()) {
      logger.debug("About to analyze: " + queryExpression.getSql() + LS + "AST = " + printAST(queryExpression));
    }
    queryExpression.accept(this);

    analyzeSelectableDependencies();
  }

  /**
   * Passes this analyzer as parent and the WITH analyzers known so far, so a later WITH element
   * can refer to earlier ones.
   */
  private ColumnLineageAnalyzer analyzeWithElement(QueryExpression queryExpression,
      Set<CaseInsensitiveString> columnFilter,
      Map<String, ColumnLineageAnalyzer> withElementColumnDependencyAnalyzers, Mode mode, RootContext rootContext) {
    try {
      return analyze(null, queryExpression, columnFilter, withElementColumnDependencyAnalyzers, mode, rootContext,
          null, false, this);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Unions direct and indirect dependencies for each projection name; the null key holds the
   * non-projection dependencies when there are any. Names with only one kind reuse the analyzer's
   * own set objects.
   */
  public Map<CaseInsensitiveString, Set<ColumnDependency<?>>> getMergedColumnDependencies() {
    Map<CaseInsensitiveString, Set<ColumnDependency<?>>> result = new HashMap<CaseInsensitiveString, Set<ColumnDependency<?>>>();
    result.putAll(directColumnDependencies);

    for (Entry<CaseInsensitiveString, Set<ColumnDependency<?>>> entry : indirectColumnDependencies.entrySet()) {
      CaseInsensitiveString columnProjectionName = entry.getKey();

      Set<ColumnDependency<?>> columnDependencies = result.get(columnProjectionName);
      if (columnDependencies == null) {
        result.put(columnProjectionName, entry.getValue());
        continue;
      }

      Set<ColumnLineageAnalyzer.ColumnDependency<?>> merged = new HashSet<ColumnLineageAnalyzer.ColumnDependency<?>>(
          columnDependencies);
      merged.addAll(entry.getValue());
      result.put(columnProjectionName, merged);
    }

    if (!nonProjectionDependencies.isEmpty()) {
      result.put(null, nonProjectionDependencies.keySet());
    }

    return result;
  }

  /* -------------------- section: methods [private] -------------------- */
  private ColumnLineageAnalyzer lookupDerivedTableColumnLineageAnalyzer(TableRef derivedTable) {
    ColumnLineageAnalyzer current = this;
    while (current != null) {
      ColumnLineageAnalyzer result = current.derivedTableColumnDependencyAnalyzers.get(derivedTable);
      if (result != null) {
        return result;
      }
      current = current.parent;
    }
    return null;
  }

  @Override
  protected boolean preVisit(AnalyticalFunction analyticalFunction) {
    return doVisit(analyticalFunction);
  }

  @Override
  protected boolean preVisit(CaseExpression caseExpression) {
    return doVisit(caseExpression);
  }

  @Override
  protected boolean preVisit(CoalesceExpression coalesceExpression) {
    return doVisit(coalesceExpression);
  }

  @Override
  protected boolean preVisit(Column column) {
    // Correlated columns are ignored in dependencies mode only.
    if (column.isCorrelated() && mode == Mode.ANALYZE_DEPENDENCIES) {
      return false;
    }

    // True only outside the outermost select list and in dependents mode, which is when a
    // non-projection dependency is recorded.
    boolean result = doVisit(column);

    if (result) {
      CaseInsensitiveString columnName = new CaseInsensitiveString(column.getName());
      String position = column.getParsedLineNumber() + "," + column.getParsedColumnNumber();

      TableRef columnTableRef = column.getTableRef();
      // Derived-table and WITH-element columns are replaced by their own column dependencies for
      // that name; literal dependencies are dropped by registerNonProjectionDependency.
      if (column.getTableRef() instanceof DerivedTable) {
        ColumnLineageAnalyzer columnDependencyAnalyzer = lookupDerivedTableColumnLineageAnalyzer(columnTableRef);

        for (ColumnDependency<?> directColumnDependency : columnDependencyAnalyzer.directColumnDependencies.get(columnName)) {
          registerNonProjectionDependency(columnName, directColumnDependency, position);
        }
        for (ColumnDependency<?> indirectColumnDependency : columnDependencyAnalyzer.indirectColumnDependencies.get(columnName)) {
          registerNonProjectionDependency(columnName, indirectColumnDependency, position);
        }
      } else if (columnTableRef instanceof Table && ((Table)columnTableRef).isWithExpression()) {
        Table table = (Table)columnTableRef;
        ColumnLineageAnalyzer columnDependencyAnalyzer = withElementColumnDependencyAnalyzers.get(table.getWith().getName());

        for (ColumnDependency<?> directColumnDependency : columnDependencyAnalyzer.directColumnDependencies.get(columnName)) {
          registerNonProjectionDependency(columnName, directColumnDependency, position);
        }
        for (ColumnDependency<?> indirectColumnDependency : columnDependencyAnalyzer.indirectColumnDependencies.get(columnName)) {
          registerNonProjectionDependency(columnName, indirectColumnDependency, position);
        }
      } else if (column.getMetadataId() != -1) {
        ColumnDependency<Column> columnDependency = 
            new ColumnDependency<Column>(rootContext.getLeft(), column, null);
        columnDependency.setAnnotation(rootContext.getContextSelectable());
        columnDependency.setPosition(position);
        nonProjectionDependencies.put(columnDependency, columnDependency);
      }
    }

    return result;
  }

  @Override
  protected boolean preVisit(DeclaredSelectable declaredSelectable) {
    return doVisit(declaredSelectable);
  }

  /**
   * Derived tables are analyzed in a child analyzer and not descended into here; their
   * non-projection dependencies are merged into this one's.
   */
  @Override
  protected boolean preVisit(DerivedTable derivedTable) {
    if (derivedTableColumnDependencyAnalyzers.get(derivedTable) == null) {
      ColumnLineageAnalyzer columnDependencyAnalyzer = ColumnLineageAnalyzer.analyze(null, derivedTable.getQueryExpression(),
          null, mode, rootContext, this);
      derivedTableColumnDependencyAnalyzers.put(derivedTable, columnDependencyAnalyzer);
      nonProjectionDependencies.putAll(columnDependencyAnalyzer.nonProjectionDependencies);
    }
    return false;
  }

  /**
   * The EXISTS subquery is analyzed with projection level 1, so its select list is treated as
   * non-projection, and only those dependencies are kept.
   */
  @Override
  public void visit(ExistsPredicate existsPredicate) {
    ColumnLineageAnalyzer columnDependencyAnalyzer = new ColumnLineageAnalyzer(null, existsPredicate.getSubquery(), null,
        mode, rootContext, 1, withElementColumnDependencyAnalyzers, this);
    columnDependencyAnalyzer.doAnalyze();
    nonProjectionDependencies.putAll(columnDependencyAnalyzer.nonProjectionDependencies);
  }

  @Override
  protected boolean preVisit(Function function) {
    return doVisit(function);
  }

  /**
   * The tested value is walked by this analyzer; a subquery goes to a level-1 child analyzer,
   * while a literal value list is walked here.
   */
  @Override
  public void visit(InPredicate inPredicate) {
    if (preVisit(inPredicate)) {
      inPredicate.getValue().accept(this);
      if (inPredicate.hasSubquery()) {
        ColumnLineageAnalyzer columnDependencyAnalyzer = new ColumnLineageAnalyzer(null, inPredicate.getSubquery(), null,
            mode, rootContext, 1, withElementColumnDependencyAnalyzers, this);
        columnDependencyAnalyzer.doAnalyze();
        nonProjectionDependencies.putAll(columnDependencyAnalyzer.nonProjectionDependencies);
      } else {
        Selectable[] valueList = inPredicate.getValueList();
        if (valueList != null) {
          for (Selectable value : valueList) {
            value.accept(this);
          }
        }
      }
    }
    postVisit(inPredicate);
  }

  @Override
  protected boolean preVisit(Literal literal) {
    return doVisit(literal);
  }

  /**
   * Same handling as an IN subquery: value walked here, subquery analyzed separately at level 1.
   */
  @Override
  public void visit(QuantifiedPredicate quantifiedPredicate) {
    if (preVisit(quantifiedPredicate)) {
      quantifiedPredicate.getValue().accept(this);
      ColumnLineageAnalyzer columnDependencyAnalyzer = new ColumnLineageAnalyzer(null, quantifiedPredicate.getSubquery(),
          null, mode, rootContext, 1, withElementColumnDependencyAnalyzers, this);
      columnDependencyAnalyzer.doAnalyze();
      nonProjectionDependencies.putAll(columnDependencyAnalyzer.nonProjectionDependencies);
    }
    postVisit(quantifiedPredicate);
  }

  /**
   * Only when doVisit allows it: every dependency of the subquery, projection or not, becomes a
   * non-projection dependency of this analyzer.
   */
  @Override
  protected boolean preVisit(SubquerySelectable subquery) {
    if (doVisit(subquery)) {
      ColumnLineageAnalyzer columnDependencyAnalyzer = ColumnLineageAnalyzer.analyze(null, subquery.getQuery(),
          null, mode, rootContext, this);

      for (Set<ColumnDependency<?>> columnDependencies : columnDependencyAnalyzer.directColumnDependencies.values()) {
        for (ColumnDependency<?> columnDependency : columnDependencies) {
          nonProjectionDependencies.put(columnDependency, columnDependency);
        }
      }
      for (Set<ColumnDependency<?>> indirectColumns : columnDependencyAnalyzer.indirectColumnDependencies.values()) {
        for (ColumnDependency<?> columnDependency : indirectColumns) {
          nonProjectionDependencies.put(columnDependency, columnDependency);
        }
      }

      nonProjectionDependencies.putAll(columnDependencyAnalyzer.nonProjectionDependencies);
    }

    return false;
  }

  /**
   * Each WITH element is analyzed once by name and not descended into; its non-projection
   * dependencies are merged here.
   */
  @Override
  protected boolean preVisit(WithElement withElement) {
    String withElementName = withElement.getName();
    if (withElementColumnDependencyAnalyzers.get(withElementName) == null) {
      ColumnLineageAnalyzer columnDependencyAnalyzer = analyzeWithElement(withElement.getExpression(), null,
          withElementColumnDependencyAnalyzers, mode, rootContext);
      withElementColumnDependencyAnalyzers.put(withElementName, columnDependencyAnalyzer);
      nonProjectionDependencies.putAll(columnDependencyAnalyzer.nonProjectionDependencies);
    }
    return false;
  }

  /**
   * Set operations: both sides are visited by this analyzer, and while the right side of an EXCEPT
   * is walked its select list is registered as indirect.
   */
  @Override
  public void visit(NonJoinQueryExpression query) {
    if (preVisit(query)) {
      if (query.hasWith()) {
        for (Object with : query.getWithList()) {
          WithElement withElement = (WithElement)with;
          rootContext.setContextSelectable(Kind.W, withElement);
          withElement.accept(this);
          rootContext.setContextSelectable(null, null);
        }
      }

      query.getLeft().accept(this);
      if ("EXCEPT".equals(query.getType())) {
        indirectProjectionDependency++;
      }
      query.getRight().accept(this);
      if ("EXCEPT".equals(query.getType())) {
        indirectProjectionDependency--;
      }

      int orderBySize = query.getOrderBySize();
      for (int i = 0; i < orderBySize; i++) {
        Selectable orderBySelectable = query.getOrderBySelectable(i);
        // Each ORDER BY item is labelled T while visited; the label is cleared afterwards so later
        // references are not mislabelled.
        rootContext.setContextSelectable(Kind.T, orderBySelectable);
        orderBySelectable.accept(this);
        rootContext.setContextSelectable(null, null);
      }
    }

    postVisit(query);
  }

  @Override
  protected boolean preVisit(Select query) {
    // Counts nested SELECT depth; doVisit collects the select list only at depth 1.
    projectionLevel++;
    return true;
  }

  /**
   * Visits WITH, FROM, select list, WHERE, TIMESERIES, GROUP BY, HAVING and ORDER BY in that
   * order; each clause except the select list is labelled with its kind and node in the root
   * context and cleared after it is visited.
   */
  @Override
  public void visit(Select query) {
    if (preVisit(query)) {
      if (query.hasWith()) {
        for (Object with : query.getWithList()) {
          WithElement withElement = (WithElement)with;
          rootContext.setContextSelectable(Kind.W, withElement);
          withElement.accept(this);
          rootContext.setContextSelectable(null, null);
        }
      }

      int size = query.tableSize();
      for (int i = 0; i < size; i++) {
        TableRef tableRef = query.getTableRef(i);
        rootContext.setContextSelectable(Kind.F, tableRef);
        tableRef.accept(this);
        rootContext.setContextSelectable(null, null);
      }

      // Only while this flag is set, and at depth 1, does doVisit collect expressions instead of
      // descending.
      inProjection = true;
      size = query.selectableSize();
      for (int i = 0; i < size; i++) {
        query.getSelectable(i).accept(this);
      }
      inProjection = false;

      if (query.hasWherenode()) {
        WhereNode whereNode = query.getWherenode();
        rootContext.setContextSelectable(Kind.S, whereNode);
        whereNode.accept(this);
        rootContext.setContextSelectable(null, null);
      }

      if (query.hasTimeseriesClause()) {
        AnalyticalFunction timeseriesClause = query.getTimeseriesClause();
        // The timeseries clause is labelled with a slice-time wrapper of the whole query rather
        // than with the clause node.
        rootContext.setContextSelectable(Kind.TS, new SliceTimeSelectable(query));
        timeseriesClause.accept(this);
        rootContext.setContextSelectable(null, null);
      }

      size = query.getGroupBySize();
      for (int i = 0; i < size; i++) {
        Selectable groubBySelectable = query.getGroupBySelectable(i);
        rootContext.setContextSelectable(Kind.G, groubBySelectable);
        query.getGroupBySelectable(i).accept(this);
        rootContext.setContextSelectable(null, null);
      }

      if (query.hasHavingnode()) {
        WhereNode havingNode = query.getHavingnode();
        rootContext.setContextSelectable(Kind.H, havingNode);
        havingNode.accept(this);
        rootContext.setContextSelectable(null, null);
      }

      size = query.getOrderBySize();
      for (int i = 0; i < size; i++) {
        Selectable orderBySelectable = query.getOrderBySelectable(i);
        rootContext.setContextSelectable(Kind.T, orderBySelectable);
        orderBySelectable.accept(this);
        rootContext.setContextSelectable(null, null);
      }
    }

    postVisit(query);
  }

  @Override
  protected void postVisit(Select query) {
    projectionLevel--;
  }

  // Projection elements of the outermost select are collected for the second phase instead of being descended into.
  private boolean doVisit(Selectable selectable) {
    if (inProjection && projectionLevel == 1) {
      register(selectable, indirectProjectionDependency > 0 ? indirectSelectableDependencies : directSelectableDependencies);
      return false;
    }

    // Outside the outermost select list, children are walked only in dependents mode.
    return mode == Mode.ANALYZE_DEPENDENTS;
  }

  /**
   * Adds the expression under its case-insensitive projection name when no filter is set or the
   * filter contains the name. With SELECT a FROM t UNION SELECT b AS a FROM u, both expressions
   * end up under "a".
   */
  private void register(Selectable selectable, Map<CaseInsensitiveString, List<Selectable>> registry) {
    CaseInsensitiveString projectionName = new CaseInsensitiveString(selectable.getProjectionName());
    if (columnFilter == null || columnFilter.contains(projectionName)) {
      List<Selectable> selectables = registry.get(projectionName);
      if (selectables == null) {
        selectables = new ArrayList<Selectable>();
        registry.put(projectionName, selectables);
      }

      selectables.add(selectable);
    }
  }

  /**
   * Re-labels a column dependency from a derived table or WITH element with this analyzer's clause
   * kind and text; literal dependencies are ignored, and the annotation follows the same "where
   * name = {...}" form as in phase two.
   */
  private void registerNonProjectionDependency(CaseInsensitiveString columnName, 
      ColumnDependency<?> derivedColumnDependency, String position) {
    if (!derivedColumnDependency.isColumn()) {
      return;
    }

    ColumnDependency<?> columnDependency = new ColumnDependency<Object>(rootContext.getLeft(), derivedColumnDependency.value,
        null);
    String serializedAnnotation = derivedColumnDependency.serializeAnnotation();
    columnDependency.setAnnotation(rootContext.getContextSelectable() +
        (serializedAnnotation.isEmpty() ?
            "" : " where " + columnName + " = {" + serializedAnnotation + "}"));
    columnDependency.setPosition(position);
    nonProjectionDependencies.put(columnDependency, columnDependency);
  }

  /**
   * Direct names are analyzed before indirect ones.
   */
  private void analyzeSelectableDependencies() {
    for (Entry<CaseInsensitiveString, List<Selectable>> directSelectableDependency : 
    directSelectableDependencies.entrySet()) {
      analyzeDirectSelectableDependencies(directSelectableDependency.getKey(), directSelectableDependency.getValue());
    }

    for (Entry<CaseInsensitiveString, List<Selectable>> indirectSelectableDependency : 
    indirectSelectableDependencies.entrySet()) {
      analyzeIndirectSelectableDependencies(indirectSelectableDependency.getKey(), indirectSelectableDependency.getValue());
    }
  }

  /**
   * Runs one phase-two visitor over every expression sharing the name, so equal dependencies from
   * several UNION branches merge into one entry.
   */
  private void analyzeDirectSelectableDependencies(CaseInsensitiveString projectionName,
      List<Selectable> directSelectableDependencies) {
    Phase2ColumnDependencyAnalyzer phase2ColumnDependencyAnalyzer = 
        new Phase2ColumnDependencyAnalyzer(projectionName.toString(), this);
    for (Selectable directSelectableDependency : directSelectableDependencies) {
      directSelectableDependency.accept(phase2ColumnDependencyAnalyzer);
    }

    // The direct set is the key view of the merging map, while the indirect set is copied into a
    // new ordered set.
    this.directColumnDependencies.put(projectionName, phase2ColumnDependencyAnalyzer.columnDependencies.keySet());
    indirectColumnDependencies.put(projectionName, new LinkedHashSet<ColumnDependency<?>>(
        phase2ColumnDependencyAnalyzer.indirectColumns.keySet()));
  }

  private void analyzeIndirectSelectableDependencies(CaseInsensitiveString projectionName,
      List<Selectable> indirectSelectableDependencies) {
    Phase2ColumnDependencyAnalyzer phase2ColumnDependencyAnalyzer =
        new Phase2ColumnDependencyAnalyzer(projectionName.toString(), this);
    // Indirect projections default to PI instead of PO when the root context has no kind.
    phase2ColumnDependencyAnalyzer.classifier =
        rootContext == null || rootContext.getLeft() == null ? Kind.PI : rootContext.getLeft();

    for (Selectable indirectSelectableDependency : indirectSelectableDependencies) {
      indirectSelectableDependency.accept(phase2ColumnDependencyAnalyzer);
    }

    // Everything found under an indirect projection, at any nesting level, becomes a
    // non-projection dependency.
    for (ColumnDependency<?> columnDependency : phase2ColumnDependencyAnalyzer.columnDependencies.keySet()) {
      nonProjectionDependencies.put(columnDependency, columnDependency);
    }
    for (ColumnDependency<?> columnDependency : phase2ColumnDependencyAnalyzer.indirectColumns.keySet()) {
      nonProjectionDependencies.put(columnDependency, columnDependency);
    }
  }

  /**
   * Debug text listing the selectables collected in phase one and the dependency maps filled in
   * phase two.
   */
  private String report() {
    StringBuilder sb = new StringBuilder();
    sb.append("Column Dependency Analysis Report").append(LS);

    sb.append(TABS[1]).append("Direct Selectable Dependencies:").append(LS);
    sb.append(TABS[2]).append(directSelectableDependencies).append(LS);

    sb.append(TABS[1]).append("Indirect Selectable Dependencies:").append(LS);
    sb.append(TABS[2]).append(indirectSelectableDependencies).append(LS);

    sb.append(TABS[1]).append("Non Projection Dependencies:").append(LS);
    sb.append(TABS[2]).append(nonProjectionDependencies.values()).append(LS);

    sb.append(TABS[1]).append("Direct Column Dependencies:").append(LS);
    sb.append(TABS[2]).append(directColumnDependencies).append(LS);

    sb.append(TABS[1]).append("Indirect Column Dependencies:").append(LS);
    sb.append(TABS[2]).append(indirectColumnDependencies).append(LS);

    return sb.toString();
  }

  /**
   * Current SELECT depth, raised and lowered around each SELECT visit.
   */
  private int projectionLevel;
  /**
   * Above zero while the right side of an EXCEPT is walked.
   */
  private int indirectProjectionDependency = 0;
  /**
   * True only while the select list of the SELECT being visited is walked.
   */
  private boolean inProjection = false;
}
