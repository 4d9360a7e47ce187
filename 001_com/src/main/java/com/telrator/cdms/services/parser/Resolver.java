/*
 * resolve(Command) builds a filter chain for the command kind and the current phase and runs it;
 * the filters call back into this object to bind names. Expression binding follows a fixed order:
 * current tables, then enclosing queries' tables, then declared variables, then a subclass
 * fallback. Most scope state lives in stacks for views being expanded, correlated tables,
 * declarations, WITH elements and option maps, and callers must push and pop these in matched
 * pairs. A depth counter marks the outermost command, after which postProcessing runs.
 */
package com.telrator.cdms.services.parser;

import com.telrator.cdms.function.FunctionDef;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.CompositeException;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Resolves commands: runs the chain of filters of each command kind and binds the names of the
 * command (tables, columns, procedures) to the repository. The repository lookups are left to
 * the subclass; this class keeps the state of one resolution (scopes, security levels, phase).
 */
public abstract class Resolver {

    /** Column of unauthorized columns are kept and nulled rather than refused. */
    public boolean nullUnauthorizedColumns;

    /**
     * Never assigned in this class; getFailedDsIdSet hands out whatever a subclass put here, which
     * may be null.
     */
    protected Set failedDsIds;

    /**
     * The chain mode commands are resolved with: -1 bind positions only, 0 tables and views, 1
     * prepared statement, 2 normal, 3 prepared statement with parameter type guessing.
     */
    private int phase = 2;
    /**
     * The three security levels are only stored and returned here; no code in this class reads
     * their values.
     */
    private int tableSecurity = 8;
    private int columnSecurity = 8;
    private int procedureSecurity = 4;
    /**
     * When true, expandStar drops the columns that binding left unauthorized.
     */
    private boolean removeUnauthorizedColumns;
    private boolean savingToView;
    private boolean propagateAliases;
    /**
     * Nesting depth of resolve(Command). It is raised before a chain runs and lowered in finally,
     * so it returns to its old value even when a chain throws.
     */
    private int depth;
    /**
     * aliasId and bindVariablePosition only grow and are pre-incremented, so the first values
     * handed out are 1.
     */
    private int aliasId;
    private int bindVariablePosition;
    /**
     * When set, an unqualified column of this name, with case ignored, becomes a
     * TimeseriesSelectable instead of a table column.
     */
    private String timeseriesIdentifier;
    /**
     * Ids of the views being expanded, with the outermost first; contains reports whether an id is
     * already on the stack.
     */
    private final LinkedList<Integer> viewStack = new LinkedList<Integer>();
    /**
     * One TableRef array per enclosing query, with the innermost last. A column missing from the
     * current tables is searched here from the innermost outward.
     */
    private final LinkedList<TableRef[]> correlatedTables = new LinkedList<TableRef[]>();
    /**
     * One map per declaration scope, with the innermost last and variable names lower-cased as
     * keys. Lookups start at the innermost scope, so an inner declaration hides an outer one of
     * the same name.
     */
    private final LinkedList<Map<String, DeclaredSelectable>> declarationStack = new LinkedList<Map<String, DeclaredSelectable>>();
    /**
     * WITH elements in scope, in the order they were added. checkWithExpression searches from the
     * last one added, so the most recent element of a name wins.
     */
    private final LinkedList<WithElement> withElements = new LinkedList<WithElement>();
    /**
     * Each entry is the merged option map that a query sees: the enclosing query's options plus
     * its own.
     */
    private final LinkedList<Map> optionStack = new LinkedList<Map>();
    /**
     * Ids registered through addSubselectInjector; hasInjectedSubquery stays true while any of
     * them is present.
     */
    private final Set<Integer> subselectInjectors = new HashSet<Integer>();
    /**
     * Predicate text per table id; setting a predicate again for the same id replaces the old one.
     */
    private final Map<Integer, String> injectedPredicates = new HashMap<Integer, String>();

    // ------------------------------------------------------------------
    // repository lookups, done by the subclass
    // ------------------------------------------------------------------

    public abstract void visitTable(Table t) throws CompositeException;

    public abstract void visitProcedure(StoredProcedure p) throws CompositeException;

    public abstract void visitColumn(Column c, Table t) throws CompositeException;

    public abstract void visitParameter(Column column, StoredProcedure sp) throws CompositeException;

    public abstract String[] getColumns(Table table);

    public abstract String[] getProcedureProjections(StoredProcedure procedure);

    public abstract boolean columnExists(String column, Table table);

    public abstract boolean tablesEqual(String table, Table t);

    public abstract boolean tablesEqual(Table t, String catalog, String schema, String table);

    public abstract boolean proceduresEqual(String procedure, StoredProcedure p);

    public abstract boolean proceduresEqual(StoredProcedure p, String catalog, String schema, String name);

    public abstract boolean isPhysical(Table table);

    public abstract boolean isPhysical(StoredProcedure procedure);

    public abstract boolean isViewCached(Select select, Table table);

    public abstract boolean useCachedView(int cacheDsId);

    public abstract String getViewQuery(Table table);

    public abstract List getDatabaseCachedViewMapping(Table table) throws CompositeException;

    public abstract boolean isInOTPSMode(String[] cachedResource);

    public abstract int parameterInputCount(StoredProcedure p);

    public abstract DataType getParameterInputDataType(int position, StoredProcedure proc) throws CompositeException;

    public abstract int getParameterInputNullable(int position, StoredProcedure proc) throws CompositeException;

    public abstract int[] getProcedureParameterDirections(StoredProcedure sp);

    public abstract DataType[] getParameterDataTypes(StoredProcedure proc) throws CompositeException;

    abstract FunctionDef getFunctionDefinition(String name, DataType[] array, ParsedObject po) throws FunctionException;

    // ------------------------------------------------------------------
    // commands
    // ------------------------------------------------------------------

    /**
     * Resolves a command by running the chain of its kind in the current phase.
     */
    void resolve(Command command) throws CompositeException {
        // The chain is built before depth rises, so an unknown command type throws
        // IllegalArgumentException with depth untouched. The chain takes the current phase, so a
        // phase change applies to the next command, not to one already running.
        CommandChain chain = createChain(command);
        depth++;
        try {
            chain.init(this);
            chain.doFilter(command);
        } finally {
            depth--;
        }
        // Reached only when the chain returns normally. Resolutions nested inside a chain finish
        // with depth still above 0 and skip this, so postProcessing runs once per outermost
        // command.
        if (depth == 0) {
            postProcessing();
        }
    }

    public void resolve(Select select) throws CompositeException {
        resolve((Command) select);
    }

    public void resolve(NonJoinQueryExpression query) throws CompositeException {
        resolve((Command) query);
    }

    private CommandChain createChain(Command command) {
        if (command instanceof Select) {
            return new SelectChain(phase);
        } else if (command instanceof NonJoinQueryExpression) {
            return createSetOperationChain();
        } else if (command instanceof Insert) {
            return new InsertChain(phase);
        } else if (command instanceof Update) {
            return new UpdateChain(phase);
        } else if (command instanceof Delete) {
            return new DeleteChain(phase);
        } else if (command instanceof CreateTable) {
            return new CreateTableChain(phase);
        } else if (command instanceof CreateIndex) {
            return new CreateIndexChain(phase);
        } else if (command instanceof CreateSchema) {
            return new CreateSchemaChain(phase);
        } else if (command instanceof AlterTable) {
            return new AlterTableChain(phase);
        } else if (command instanceof DropTable) {
            return new DropTableChain(phase);
        } else if (command instanceof DropIndex) {
            return new DropIndexChain(phase);
        } else if (command instanceof DropSchema) {
            return new DropSchemaChain(phase);
        } else if (command instanceof UseSource) {
            return new UseSourceChain(phase);
        }
        throw new IllegalArgumentException("Unknown command " + command.getClass().getName());
    }

    /**
     * The chain of a UNION, EXCEPT or INTERSECT, by phase like the chains of the other commands.
     */
    private CommandChain createSetOperationChain() {
        CommandChain chain = new CommandChain();
        // Phase -1 gets one filter. Phases 0 and 3 share a three-filter chain that wraps
        // resolution between the add and remove option filters. Phase 2 and any other value get
        // the default chain. Filters run in the order added, so each remove filter must stay after
        // its matching add filter.
        switch (phase) {
            case -1:
                chain.addFilter(new QueryResolveSetPositionFilter());
                break;
            case 0:
            case 3:
                chain.addFilter(new AddGlobalSelectOptionFilter());
                chain.addFilter(new QueryResolveSimpleFilter());
                chain.addFilter(new RemoveGlobalSelectOptionFilter());
                break;
            default:
                chain.addFilter(new AddGlobalSelectOptionFilter());
                chain.addFilter(new WithElementNameFilter());
                chain.addFilter(new WithFilter());
                chain.addFilter(new QueryResolveFilter());
                chain.addFilter(new OrderByNonJoinQueryExpressionFilter());
                chain.addFilter(new WithRemovalFilter());
                chain.addFilter(new RemoveGlobalSelectOptionFilter());
                chain.addFilter(new PaginationFilter());
                chain.addFilter(new UnionFinishedFilter());
                break;
        }
        return chain;
    }

    /**
     * Called when the outermost command is resolved.
     */
    void postProcessing() {
    }

    /**
     * True for the outermost command while its chain runs (depth 1) and also outside any
     * resolution (depth 0).
     */
    public boolean isTopLevelCommand() {
        return depth <= 1;
    }

    public int getPhase() {
        return phase;
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    /**
     * True while a prepared statement is resolved for guessing its parameter types, when type
     * errors are not yet errors.
     */
    public boolean guessingQuestionLiteralDataTypes() {
        return phase == 3;
    }

    // ------------------------------------------------------------------
    // tables
    // ------------------------------------------------------------------

    public void resolve(Table[] tables) throws CompositeException {
        for (int j = 0; j < tables.length; j++) {
            resolveTable(tables[j]);
        }
    }

    protected void resolveTable(Table table) throws CompositeException {
        visitTable(table);
    }

    protected void resolveTable(StoredProcedure procedure) throws CompositeException {
        visitProcedure(procedure);
        // The repository lookup runs first, so a procedure it cannot find fails there before its
        // impact message is read.
        checkProcedureImpact(procedure);
    }

    /**
     * A procedure that a change of what it uses has broken (it carries an impact message) cannot
     * be used.
     */
    protected void checkProcedureImpact(StoredProcedure p) {
        if (p.hasImpactMessage()) {
            // The error names the procedure by its slashed path when it has one, else by its plain
            // name, and carries the impact message and the parsed position.
            throw new ParserRuntimeException(2900720, p.hasSlashedName() ? ParserUtil.toPath(p.getSlashedName()) : p.getName(),
                p.getImpactMessage(), Integer.valueOf(p.getParsedLineNumber()), Integer.valueOf(p.getParsedColumnNumber()));
        }
    }

    public void resolveTable(DerivedTable dt, int expandViewSetting) throws CompositeException {
        QueryExpression query = dt.getQueryExpression();
        // The derived table's query takes the caller's view expansion setting and is resolved by
        // this same resolver, so it shares all of its scope stacks.
        query.setExpandViewSetting(expandViewSetting);
        query.resolve(this);
    }

    /**
     * Binds an unqualified table name to the WITH element of that name in scope, the innermost
     * first.
     */
    protected boolean checkWithExpression(Table t) {
        // A table already bound to a WITH element stays bound, and a table with any path, catalog
        // or schema qualifier is never a WITH reference. Names compare with case ignored, so table
        // cte binds to a WITH element named CTE.
        if (t.isWithExpression()) {
            return true;
        }
        if (t.hasSlashedName() || t.hasCatalogString() || t.hasSchemaString()) {
            return false;
        }
        for (Iterator<WithElement> it = withElements.descendingIterator(); it.hasNext();) {
            WithElement w = it.next();
            if (w.getName().equalsIgnoreCase(t.getName())) {
                t.setWith(w);
                return true;
            }
        }
        return false;
    }

    public void addWithClause(WithElement with) {
        withElements.add(with);
    }

    public void removeWithClauses(List list) {
        // removeAll drops every element equal to one in the list, including repeated occurrences.
        withElements.removeAll(list);
    }

    public boolean hasWithElements() {
        return !withElements.isEmpty();
    }

    /**
     * Checks that the projections of a query have distinct names (alias, else name).
     */
    public static void checkUniqueQueryProjectionName(QueryExpression query, String name, boolean isWith) throws ParserException {
        // isWith: the names become the columns of the WITH element of that name
        Set<String> names = new HashSet<String>();
        // Names are compared lower-cased, so ID and id clash. A projection with neither an alias
        // nor a name is skipped, so any number of unnamed expressions pass. The error code depends
        // on isWith, and the error carries the duplicate, the query name and the position.
        Selectable[] selectables = query.getSelectables();
        for (int j = 0; j < selectables.length; j++) {
            String s = selectables[j].hasAlias() ? selectables[j].getAlias() : selectables[j].getName();
            if (s != null && !names.add(s.toLowerCase())) {
                throw new ParserException(isWith ? 2910010 : 2910020, new Object[] {s, name,
                    Integer.valueOf(selectables[j].getParsedLineNumber()), Integer.valueOf(selectables[j].getParsedColumnNumber())});
            }
        }
    }

    // views being expanded, innermost last

    public void push(int viewId) {
        // push and pop must pair. pop removes the innermost entry and throws
        // NoSuchElementException when the stack is empty.
        viewStack.add(Integer.valueOf(viewId));
    }

    public void pop() {
        viewStack.removeLast();
    }

    public boolean contains(int viewId) {
        return viewStack.contains(Integer.valueOf(viewId));
    }

    public int size() {
        // The number of views currently being expanded, which is the current view nesting.
        return viewStack.size();
    }

    // row-based security predicates

    public void addSubselectInjector(Integer tableId) {
        subselectInjectors.add(tableId);
    }

    public void removeSubselectInjector(Integer tableId) {
        subselectInjectors.remove(tableId);
    }

    public boolean hasInjector(int tableId) {
        return subselectInjectors.contains(Integer.valueOf(tableId));
    }

    public boolean hasInjectedSubquery() {
        return !subselectInjectors.isEmpty();
    }

    public String getInjectedPredicate(int tableId) {
        return injectedPredicates.get(Integer.valueOf(tableId));
    }

    public void setInjectedPredicate(int tableId, String predicate) {
        injectedPredicates.put(Integer.valueOf(tableId), predicate);
    }

    // ------------------------------------------------------------------
    // selectables
    // ------------------------------------------------------------------

    /**
     * Resolves an expression against the tables in scope. A column is bound to the one table
     * that has it (or to a table of an enclosing query, as a correlated column); '*' stands for
     * all the columns of the tables; other expressions have their parts resolved. The result
     * replaces the expression.
     */
    public Selectable[] resolve(Selectable s, TableRef[] tables, int expandViewSetting) throws CompositeException {
        // Columns return through their own handlers, whose result may be several columns for '*'
        // or a different object. Every other kind is changed in place and returned as a
        // one-element array holding itself.
        if (s instanceof CollectionColumn) {
            return resolveSelectable((CollectionColumn) s, tables, expandViewSetting);
        }
        if (s instanceof Column) {
            return resolveColumnSelectable((Column) s, tables);
        }
        if (s instanceof Function) {
            Function f = (Function) s;
            for (int j = 0; j < f.argSize(); j++) {
                // Each argument is replaced in place by the first element of its result.
                f.setArgument(j, resolve(f.getArgument(j), tables, expandViewSetting)[0]);
            }
            if (f instanceof KeepSpecificationFunction) {
                KeepSpecificationFunction k = (KeepSpecificationFunction) f;
                for (int j = 0; j < k.getKeepOrderBySize(); j++) {
                    k.keepOrderBy.set(j, resolve(k.getKeepOrderBySelectable(j), tables, expandViewSetting)[0]);
                }
            }
            if (f instanceof AnalyticalFunction) {
                AnalyticalFunction a = (AnalyticalFunction) f;
                for (int j = 0; j < a.getPartitionBySize(); j++) {
                    a.setPartitionBySelectable(j, resolve(a.getPartitionBySelectable(j), tables, expandViewSetting)[0]);
                }
                for (int j = 0; j < a.getOrderBySize(); j++) {
                    a.setOrderBySelectable(j, resolve(a.getOrderBySelectable(j), tables, expandViewSetting)[0]);
                }
                if (a.hasWindowingClause()) {
                    // The frame is rebuilt with its unit and literal bounds kept; only the
                    // expression bounds are resolved, and an absent one stays null.
                    a.setWindowFrame(a.getWindowFrameUnit(),
                        a.getWindowFrameStartLiteral(), a.hasWindowFrameStartSelectable() ? resolve(a.getWindowFrameStartSelectable(), tables, expandViewSetting)[0] : null,
                        a.getWindowFrameEndLiteral(), a.hasWindowFrameEndSelectable() ? resolve(a.getWindowFrameEndSelectable(), tables, expandViewSetting)[0] : null);
                }
            }
        } else if (s instanceof CaseExpression) {
            CaseExpression c = (CaseExpression) s;
            for (int j = 0; j < c.whenClauseSize(); j++) {
                // Each WHEN condition goes through a fresh condition visitor, whose stored error
                // is thrown here, before its result expression is resolved.
                resolveWhereNode(c.getWhenClauseWhereNode(j), tables, expandViewSetting);
                c.setWhenSelectable(j, resolve(c.getWhenClauseSelectable(j), tables, expandViewSetting)[0]);
            }
            if (c.hasElse()) {
                c.setElse(resolve(c.getElse(), tables, expandViewSetting)[0]);
            }
        } else if (s instanceof SubquerySelectable) {
            QueryExpression query = ((SubquerySelectable) s).getQuery();
            query.setExpandViewSetting(expandViewSetting);
            // The current tables become the subquery's correlated tables while it resolves and are
            // popped in finally, even if resolution throws.
            addCorrelatedTables(s, tables);
            try {
                query.resolve(this);
            } finally {
                removeCorrelatedTables(tables);
            }
        } else if (s instanceof DeclaredSelectable) {
            DeclaredSelectable d = (DeclaredSelectable) s;
            if (d.hasDefaultExpression()) {
                d.setDefaultExpression(resolve(d.getDefaultExpression(), tables, expandViewSetting)[0]);
            }
            // The default expression is resolved before the name is declared, so the default
            // cannot bind to this declaration itself.
            declare(d);
        }
        return new Selectable[] {s};
    }

    public Selectable[] resolve(Column c, Table[] tables, int expandViewSetting) throws CompositeException {
        // Array covariance passes the same Table[] on as a TableRef[], without copying.
        return resolve((Selectable) c, (TableRef[]) tables, expandViewSetting);
    }

    private void resolveWhereNode(WhereNode node, TableRef[] tables, int expandViewSetting) throws CompositeException {
        // A new visitor for each condition, so no error from an earlier condition carries over.
        ResolveWhereNodeVisitor visitor = new ResolveWhereNodeVisitor(this);
        visitor.setExpandViewSetting(expandViewSetting);
        visitor.setTableRefArray(tables);
        visitor.visit(node);
        if (visitor.hasError()) {
            throw visitor.getException();
        }
    }

    /**
     * A collection element reference; resolved by resolvers of procedures.
     */
    Selectable[] resolveSelectable(CollectionColumn c, TableRef[] tables, int expandViewSetting) throws CompositeException {
        // Here no collection column resolves; it is reported as a missing column.
        throw noSuchColumn(c);
    }

    private Selectable[] resolveColumnSelectable(Column c, TableRef[] tables) throws CompositeException {
        if (c.isStar()) {
            // Both '*' and a qualified star such as 't.*' expand to one column per matching table
            // column.
            return expandStar(c, tables);
        }
        // This check comes before any table lookup, so the name hides a real column of the same
        // name, but only when unqualified. The new TimeseriesSelectable is filled from the column
        // through cloneSelectable.
        if (timeseriesIdentifier != null && c.isNotQualified() && timeseriesIdentifier.equalsIgnoreCase(c.getName())) {
            TimeseriesSelectable t = new TimeseriesSelectable();
            c.cloneSelectable(t);
            return new Selectable[] {t};
        }
        // A column found in this query's tables hides a correlated column or a variable of the
        // same name. An ambiguous match throws at once instead of falling through to the enclosing
        // queries.
        TableRef found = findTable(c, tables);
        if (found == null) {
            for (Iterator<TableRef[]> it = correlatedTables.descendingIterator(); it.hasNext() && found == null;) {
                found = findTable(c, it.next());
            }
            if (found != null) {
                // Marked correlated only when an enclosing query's tables supplied it.
                c.setCorrelated(true);
            }
        }
        if (found != null) {
            bindColumn(c, found);
            return new Selectable[] {c};
        }
        if (c.isNotQualified()) {
            DeclaredSelectable d = getDeclared(c.getName());
            if (d != null) {
                // The declaration takes the column's place in the result, so callers store the
                // DeclaredSelectable where the column was.
                return new Selectable[] {d};
            }
        }
        return resolveColumn2(c, tables);
    }

    /**
     * What a column that no table in scope has stands for; resolvers of procedures look it up
     * among the variables.
     */
    protected Selectable[] resolveColumn2(Column column, TableRef[] tables) throws CompositeException {
        throw noSuchColumn(column);
    }

    private static ParserException noSuchColumn(Column c) {
        return new ParserException(2900650, new Object[] {c.getName(),
            Integer.valueOf(c.getParsedLineNumber()), Integer.valueOf(c.getParsedColumnNumber())});
    }

    /**
     * Binds a column to the table of the given ones that has it.
     */
    public void resolveColumn(Column c, TableRef[] tables) throws CompositeException {
        // Unlike resolve, this ignores correlated tables, declarations and the timeseries name.
        TableRef found = findTable(c, tables);
        if (found == null) {
            throw noSuchColumn(c);
        }
        bindColumn(c, found);
    }

    private TableRef findTable(Column c, TableRef[] tables) throws CompositeException {
        TableRef found = null;
        for (int j = 0; j < tables.length; j++) {
            // A name matching more than one table is ambiguous and fails at once; id in a join of
            // two tables that both have id fails unless qualified. A single match returns its
            // table and no match returns null.
            if (qualifierMatches(c, tables[j]) && hasColumn(tables[j], c.getName())) {
                if (found != null) {
                    throw new ParserException(2900660, new Object[] {c.getName(),
                        Integer.valueOf(c.getParsedLineNumber()), Integer.valueOf(c.getParsedColumnNumber())});
                }
                found = tables[j];
            }
        }
        return found;
    }

    private boolean qualifierMatches(Column c, TableRef t) {
        // A slashed path must equal the path of a table that is not a WITH element, with case
        // ignored, and an unqualified column matches every table.
        if (c.hasSlashedName()) {
            return t instanceof Table && !((Table) t).isWithExpression() && t.hasSlashedName()
                && ParserUtil.toPath(t.getSlashedName()).equalsIgnoreCase(ParserUtil.toPath(c.getSlashedName()));
        }
        if (!c.hasTableString()) {
            return true;
        }
        // An aliased table is reached only through its alias and never with a schema; with FROM
        // orders o, o.id matches but orders.id does not.
        if (t.hasAlias()) {
            return !c.hasSchemaString() && t.getAlias().equalsIgnoreCase(c.getTable());
        }
        if (t instanceof Table) {
            Table table = (Table) t;
            // For a WITH table, or a qualifier holding only a table name, the table name is
            // compared directly or, for tables that are not WITH elements, through tablesEqual. A
            // qualifier with a schema or catalog goes to the repository comparison.
            if (table.isWithExpression() || (!c.hasSchemaString() && !c.hasCatalogString())) {
                return c.getTable().equalsIgnoreCase(table.getName()) || (!table.isWithExpression() && tablesEqual(c.getTable(), table));
            }
            return tablesEqual(table, c.getCatalog(), c.getSchema(), c.getTable());
        }
        if (t instanceof StoredProcedure) {
            StoredProcedure p = (StoredProcedure) t;
            if (!c.hasSchemaString() && !c.hasCatalogString()) {
                return proceduresEqual(c.getTable(), p);
            }
            return proceduresEqual(p, c.getCatalog(), c.getSchema(), c.getTable());
        }
        // Any other reference matches on its name, with case ignored.
        return c.getTable().equalsIgnoreCase(t.getName());
    }

    private boolean hasColumn(TableRef t, String name) {
        // Known names match with case ignored. When only the repository knows the columns, only a
        // Table can be asked, and any other reference has none.
        String[] names = getColumnNames(t);
        if (names != null) {
            for (int j = 0; j < names.length; j++) {
                if (name.equalsIgnoreCase(names[j])) {
                    return true;
                }
            }
            return false;
        }
        return t instanceof Table && columnExists(name, (Table) t);
    }

    /**
     * The names of the columns of a table reference, or null when only the repository knows.
     */
    private String[] getColumnNames(TableRef t) {
        // The names are the projections' aliases, else their names, so a column is found by the
        // name the inner query gave it.
        if (t instanceof DerivedTable) {
            Selectable[] s = ((DerivedTable) t).getQueryExpression().getSelectables();
            String[] names = new String[s.length];
            for (int j = 0; j < s.length; j++) {
                names[j] = s[j].hasAlias() ? s[j].getAlias() : s[j].getName();
            }
            return names;
        }
        if (t instanceof StoredProcedure) {
            return getProcedureProjections((StoredProcedure) t);
        }
        if (t instanceof Table) {
            Table table = (Table) t;
            // WITH elements and cursors list their columns here. Other tables return null, which
            // sends column checks to columnExists.
            return table.isWithExpression() || table.isCursor() ? getColumns(table) : null;
        }
        return null;
    }

    private void bindColumn(Column c, TableRef t) throws CompositeException {
        // Every kind gets its table reference. Tables and procedures are then completed from the
        // repository, and derived tables from the matching projection.
        c.setTableRef(t);
        if (t instanceof Table) {
            visitColumn(c, (Table) t);
        } else if (t instanceof StoredProcedure) {
            visitParameter(c, (StoredProcedure) t);
        } else if (t instanceof DerivedTable) {
            Selectable[] s = ((DerivedTable) t).getQueryExpression().getSelectables();
            for (int j = 0; j < s.length; j++) {
                String name = s[j].hasAlias() ? s[j].getAlias() : s[j].getName();
                // The first projection of that name, with case ignored, gives the type and the
                // resolved name. When that projection is a column it also gives the metadata id,
                // nullability and authorization; an expression projection passes only the type and
                // name.
                if (c.getName().equalsIgnoreCase(name)) {
                    // The alias is copied only when propagation is on and the outer column has no
                    // alias of its own.
                    if (propagateAliases && s[j].hasAlias() && !c.hasAlias()) {
                        c.setAlias(s[j].getAlias());
                    }
                    c.setDataType(s[j].getDataType());
                    c.setResolvedName(name);
                    if (s[j] instanceof Column) {
                        Column inner = (Column) s[j];
                        c.setMetadataId(inner.getMetadataId());
                        c.setNullable(inner.getNullable());
                        c.setAuthorized(inner.isAuthorized());
                    }
                    break;
                }
            }
        }
    }

    private Selectable[] expandStar(Column star, TableRef[] tables) throws CompositeException {
        List<Selectable> list = new ArrayList<Selectable>();
        boolean matched = false;
        for (int j = 0; j < tables.length; j++) {
            TableRef t = tables[j];
            // A qualified star such as t.* matches only t. A bare * matches every table, so
            // columns appear in FROM order.
            if (!qualifierMatches(star, t)) {
                continue;
            }
            matched = true;
            String[] names = getColumnNames(t);
            if (names == null) {
                names = getColumns((Table) t);
            }
            // A table whose columns are unknown adds nothing but still counts as matched, so it
            // raises no error.
            if (names == null) {
                continue;
            }
            for (int k = 0; k < names.length; k++) {
                Column c = new Column(names[k]);
                // Each generated column takes the star's parse position and alias scope, so errors
                // and alias handling point at the star.
                c.setParsedPosition(star);
                c.setAliasId(star.getAliasId());
                bindColumn(c, t);
                // Authorization is set during binding, so this filter must come after bindColumn;
                // unauthorized columns are kept unless removal is on.
                if (c.isAuthorized() || !isRemoveUnauthorizedColumns()) {
                    list.add(c);
                }
            }
        }
        // The error comes only when no table matched; a match with no columns gives an empty
        // array.
        if (!matched) {
            throw noSuchColumn(star);
        }
        return list.toArray(new Selectable[list.size()]);
    }

    /**
     * All the columns of a table, resolved, in the table's order.
     */
    public Selectable[] getAllColumns(Table table, int line, int column) throws CompositeException {
        // A synthetic unqualified star carrying the caller's position, so any error points where
        // the caller says.
        Column star = new Column("*");
        star.setParsedPosition(line, column);
        return expandStar(star, new TableRef[] {table});
    }

    /**
     * Whether a value of type from can be assigned to a column of type to.
     */
    public boolean compatibleDataType(DataType to, DataType from) {
        if (to == null || from == null) {
            // A missing type on either side counts as compatible, so a null type is never rejected
            // here.
            return true;
        }
        return DataTypeComparator.canAssignInto(to, from);
    }

    /**
     * Types of expressions are taken as they are; resolvers of procedures map them.
     */
    public DataType filterDataType(DataType dt, int line, int column) {
        return dt;
    }

    // correlated tables: the tables of the enclosing queries of a subquery

    public void addCorrelatedTables(ParsedObject subquery, TableRef[] tables) {
        // Pushes the array itself as the innermost correlated scope.
        correlatedTables.add(tables);
    }

    public void removeCorrelatedTables(TableRef[] tables) {
        // Removes the last entry equal to this array. Arrays compare by identity, so the caller
        // must pass the same array it added.
        correlatedTables.removeLastOccurrence(tables);
    }

    /**
     * Takes every correlated scope off and returns them oldest first. addAllCorrleatedTables puts
     * such a list back, so a caller can resolve something without outer tables and then restore
     * them.
     */
    public List removeAllCorrelatedTables() {
        List list = new ArrayList(correlatedTables);
        correlatedTables.clear();
        return list;
    }

    public void addAllCorrleatedTables(List list) {
        correlatedTables.addAll(list);
    }

    // names declared by the query (DECLARE), by scope

    public void pushDeclarationStack() {
        declarationStack.add(new HashMap<String, DeclaredSelectable>());
    }

    public void popDeclarationStack() {
        declarationStack.removeLast();
    }

    public void declare(DeclaredSelectable d) {
        // Declaring with no scope open first opens one, which then stays open.
        if (declarationStack.isEmpty()) {
            pushDeclarationStack();
        }
        // A second declaration of the same name in the same scope, with case ignored, replaces the
        // first.
        declarationStack.getLast().put(d.getVariableName().toLowerCase(), d);
    }

    private DeclaredSelectable getDeclared(String name) {
        for (Iterator<Map<String, DeclaredSelectable>> it = declarationStack.descendingIterator(); it.hasNext();) {
            DeclaredSelectable d = it.next().get(name.toLowerCase());
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    public boolean hasDeclaredSelectables() {
        // True if any scope, not just the innermost, holds a declaration.
        for (Map<String, DeclaredSelectable> m : declarationStack) {
            if (!m.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    // options of the queries being resolved: a query sees those of the queries it is part of

    public void addGlobalOptions(Select select) {
        Map options = new HashMap();
        if (!optionStack.isEmpty()) {
            // The new map starts as a copy of the enclosing map, and the select's own options are
            // put over it; an outer {A=1} with its own {A=2, B=3} gives {A=2, B=3}.
            options.putAll(optionStack.getLast());
        }
        if (select.getSelectOptions() != null) {
            options.putAll(select.getSelectOptions());
        }
        optionStack.add(options);
    }

    public void addGlobalOptions(NonJoinQueryExpression query) {
        // A set operation adds no options of its own; it pushes a copy of the enclosing map so
        // that its pop stays paired.
        optionStack.add(optionStack.isEmpty() ? new HashMap() : new HashMap(optionStack.getLast()));
    }

    public void removeGlobalOptions(Select select) {
        // Both removal overloads pop the last map, whichever query pushed it.
        optionStack.removeLast();
    }

    public void removeGlobalOptions(NonJoinQueryExpression query) {
        optionStack.removeLast();
    }

    public boolean hasOption(String name) {
        if (optionStack.isEmpty()) {
            return false;
        }
        // Only the innermost map is read, since it already holds the inherited options. Keys
        // compare with case ignored through their string form.
        for (Object key : optionStack.getLast().keySet()) {
            if (name.equalsIgnoreCase(String.valueOf(key))) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------
    // state of the resolution
    // ------------------------------------------------------------------

    /**
     * A new id for each alias scope.
     */
    public int getAliasId() {
        // The counter is never reset by this class, so ids stay distinct across all the commands
        // this resolver handles.
        return ++aliasId;
    }

    /**
     * The next position of a '?' parameter, from 1.
     */
    public int getBindVariablePosition() {
        return ++bindVariablePosition;
    }

    public void setTimeseriesIdentifier(String timeseriesIdentifier) {
        this.timeseriesIdentifier = timeseriesIdentifier;
    }

    public void clearTimeseriesIdentifier() {
        this.timeseriesIdentifier = null;
    }

    public int getTableSecurity() {
        return tableSecurity;
    }

    public void setTableSecurity(int tableSecurity) {
        this.tableSecurity = tableSecurity;
    }

    public int getColumnSecurity() {
        return columnSecurity;
    }

    public void setColumnSecurity(int columnSecurity) {
        this.columnSecurity = columnSecurity;
    }

    public int getProcedureSecurity() {
        return procedureSecurity;
    }

    public void setProcedureSecurity(int procedureSecurity) {
        this.procedureSecurity = procedureSecurity;
    }

    public boolean isRemoveUnauthorizedColumns() {
        return removeUnauthorizedColumns;
    }

    public void setRemoveUnauthorizedColumns(boolean removeUnauthorizedColumns) {
        this.removeUnauthorizedColumns = removeUnauthorizedColumns;
    }

    public boolean isSavingToView() {
        return savingToView;
    }

    public void setSavingToView() {
        // One-way: this class offers no way to clear the flag.
        this.savingToView = true;
    }

    /**
     * Set by column lineage analysis: columns bound to a derived table keep the projection's
     * alias, so the lineage can name them as the inner query does.
     */
    public void enablePropogateAliases(boolean propagateAliases) {
        this.propagateAliases = propagateAliases;
    }

    public Set getFailedDsIdSet() {
        return failedDsIds;
    }
}
