/*
 * Resolves a SELECT's table references and selectables, enforces table privileges and injects
 * row-based filter predicates. doFilter first flattens joined tables and rejects duplicate display
 * names. It then resolves each table ref, collecting a filter predicate for plain tables, and
 * checks table privileges. Next it expands and renumbers the select list, rewrites CROSS PROCEDURE
 * joins and resolves ON clauses. Finally it ANDs any filter predicates into WHERE, then resolves
 * WHERE, GROUP BY, HAVING and the timeseries clause before passing the command on. Resolver
 * settings such as nullUnauthorizedColumns, the timeseries identifier and subselect injectors are
 * changed only around the steps that need them.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.security.api.rbs.RowBasedSecurityApi;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This is a filter that validates the command and, if successfully validated, will pass the command on to the next filter in the chain.  
 * This filter resolves the table references and selectables of a select, checks table access,
 * and checks for and injects filter predicates.
 */
@SuppressWarnings("unchecked")
public class TableRefFilter implements CommandFilter {
   
   /**
    * Rewrites CROSS PROCEDURE joins in each top-level table ref before its ON clause is resolved.
    */
   private final CrossProcedureJoinVisitor crossVisitor = new CrossProcedureJoinVisitor();
   // Use the Unicode FOR ALL ('\u2200') character to represent the table alias.
   // This character represents the 'table' on which the where node should 
   // be applied.  It will then be replaced by the actual table reference name when its applied.
   private final static String UNIVERSAL_TABLE_ALIAS = "\u2200";
   
   /**
    * Throws when the user lacks the resolver's current table privilege code on the table, unless
    * the table's resource has a cid of 0, in which case the method returns without error.
    */
   private void checkSecurity(
         final RepositoryConnection repoConn,
         final Table t,
         final Resolver r
         ) throws CompositeException {
      
      AuthorizationManager am = AuthorizationManager.Provider.getInstance();
      int id = t.getMetadataId();
      int code = r.getTableSecurity();
      boolean b = am.hasEffectiveResourcePrivilege( repoConn, id, code );
      if (!b) {
         Resource resource = repoConn.getResource( t.getMetadataId() );
         
         if (0 == resource.getCid()) {
            return;
         }
         
         String str = t.getName();
         Object[] objects = {str, new Integer(t.getParsedLineNumber()), new Integer(t.getParsedColumnNumber())};
         throw new ParserException( 2900400, objects );
      }
   }
   
   /**
    * Column-level check using the resolver's column security code; the column's table ref is cast
    * to Table, so the column must belong to a plain table, and the error reports its datasource,
    * catalog, schema, table and name.
    */
   private void checkSecurity(
         final RepositoryConnection repoConn,
         final Column c,
         final Resolver r
         ) throws CompositeException {

      AuthorizationManager am = AuthorizationManager.Provider.getInstance();
      int id = c.getMetadataId();
      int tid = ((Table)c.getTableRef()).getMetadataId();
      int code = r.getColumnSecurity();
      boolean b = am.hasEffectiveColumnPrivilege(repoConn, tid, id, code);
      
      if (!b) {
         String datasource = c.getDatasource();
         String catalog = c.getCatalog();
         String schema = c.getSchema();
         String table = c.getTable();
         String str = c.getName();
         Object[] objects = {datasource, catalog, schema, table, str, new Integer(c.getParsedLineNumber()), new Integer(c.getParsedColumnNumber())};
         throw new ParserException( 2900500, objects );
      }
   }
   
   /**
    * Display names are compared case-insensitively: for FROM a, A the set size stays 1 at j=1, so
    * the second ref is reported; a single table needs no check.
    */
   private void checkTableNames( final TableRef tables[] ) throws CompositeException {
      HashSet set;
      String str;
      int j;
      
      int length = tables.length;
      if (length == 1) {
         return;
      }
      
      set = new HashSet();
      for (j=0; j<length; j++) {
         str = tables[j].getDisplayName();
         set.add( str.toLowerCase() );
         if (set.size() != j+1) {
            Object[] objects = {str, new Integer( tables[j].getParsedLineNumber() ), new Integer( tables[j].getParsedColumnNumber() )};
            throw new ParserException( 2900680, objects );
         }
      }
   }
   
   @SuppressWarnings("deprecation")
   @Override
   public final void doFilter( final Command command, final Resolver resolver, final CommandChain chain) throws CompositeException {
      
      // Store the table refs...
      Select select = (Select)command;
      // Joined tables are flattened into their non-join children so that each base ref is resolved
      // and checked on its own.
      TableRef tables[] = getTables(select);
      checkTableNames( tables );
      
      // Check for virtual table constraint predicates                          
      ArrayList<WhereNode> filters = new ArrayList<WhereNode>();
      ArrayList<Table> filteredTables = new ArrayList<Table>();
      
      // Resolve the tables
      int k;
      int size = tables.length;
      int expand = select.getExpandViewSetting();
      for (k=0; k<size; k++) {
         
         TableRef tableref = tables[k];
         if ( tableref instanceof Table ) {
            
            Table table = (Table)tableref;
            // The table is resolved first because filter lookup needs its metadata id.
            resolver.resolveTable( table );
            
            // Check for filter policy and collect its predicate.
            checkForFilterPredicates( (ResolverImpl)resolver, tableref, filters, table, filteredTables );
         } else if ( tableref instanceof DerivedTable ) {
            
            DerivedTable derivedtable = (DerivedTable)tableref;
            // Derived tables are resolved with the select's view-expansion setting.
            resolver.resolveTable( derivedtable, expand );
         } else if ( tableref instanceof StoredProcedure ) {
            
            StoredProcedure storedprocedure = (StoredProcedure)tableref;
            resolver.resolveTable( storedprocedure );
         }
      }
      
      RepositoryConnection repoConn = ((ResolverImpl)resolver).getRepository();
      for (k=0; k<size; k++) {
         if (tables[k] instanceof Table ) {
            Table table = (Table)tables[k];
            
            // Cursors and WITH expressions are not checked for table privileges.
            if (!table.isCursor() && !table.isWithExpression()) {
               checkSecurity( repoConn, table, resolver );
            }
         }
      }
      
      if ( select.hasTimeseriesClause() ) {
         // The timeseries identifier is set only while the select list is resolved, and it is
         // cleared right after.
         resolver.setTimeseriesIdentifier( select.getTimeseriesIdentifier() );
      }
      
      // Skip over the resolved selectables that replace each selectable
      int x, count=0;
      // A selectable may resolve into several, such as * expanding to all columns. The original is
      // removed, its replacements are inserted at its position, and j advances past them so they
      // are not resolved again. For SELECT *, b over columns (a, c), position 0 becomes a and c
      // with projection indexes 0 and 1, and b gets 2. If nothing is returned, x is 0 and the same
      // position is read again, now holding the next selectable.
      for (int j=0; j<select.selectableSize(); j+=x) {
         
         // Resolve the selectable                  
         Selectable selectable = select.getSelectable(j);
         Selectable[] s = resolver.resolve(selectable, tables, select.getExpandViewSetting());
         
         select.removeSelectable( selectable );
         for (x=0; x<s.length; x++) {
            select.addSelectable( x+j, s[x] );
            s[x].setProjectionIndex( count++ );
         }
      }
      
      if ( select.hasTimeseriesClause() ) {
         resolver.clearTimeseriesIdentifier();
      }
      
      boolean b = resolver.nullUnauthorizedColumns;
      // Unauthorized columns are not nulled while join, WHERE, GROUP BY, HAVING and timeseries
      // clauses are resolved; the saved value is restored before chaining.
      resolver.nullUnauthorizedColumns = false;
      
      JoinedTableOnResolver onClauseVisitor = new JoinedTableOnResolver(resolver);
      size = select.tableSize();
      for (int r=0; r<size; r++) {
         TableRef tr = select.getTableRef(r);
         // The CROSS PROCEDURE rewrite runs first so the ON resolver sees the added 1 = 1
         // condition.
         tr.accept( crossVisitor );
         onClauseVisitor.visit(tr);
         if (onClauseVisitor.hasError()) {
            throw onClauseVisitor.getException();
         }
         // The visitor is reset between table refs so one ref's error state does not carry over to
         // the next.
         onClauseVisitor.reset();
      }
      Set<Integer> tablesInjectingSubqueries = null;
      if ( !filters.isEmpty() ) {
         try {
            // Any failure while injecting, including a cyclic filter policy, is rewrapped as a
            // CompositeException.
            tablesInjectingSubqueries = injectPredicates( resolver, select, filters, filteredTables );
         } catch (Exception e) {
            throw new CompositeException(e);
         }
      }
      
      boolean subqueriesInjected = (tablesInjectingSubqueries != null && tablesInjectingSubqueries.size() > 0);
      WhereNode wn = select.getWherenode();
      if ( null!=wn) {
         try {
            // Tables whose filter contains a subquery are registered as injectors only while WHERE
            // is resolved, and the finally block removes them even on error. A nested resolution
            // of a select that would inject the same table's predicate again is therefore rejected
            // by getSubSelectInjectors.
            if (subqueriesInjected) {
               Iterator<Integer> iter = tablesInjectingSubqueries.iterator();
               while (iter.hasNext()) {
                  resolver.addSubselectInjector(iter.next());
               }
            }
            ResolveWhereNodeVisitor visitor = onClauseVisitor.getVisitor();
            // WHERE is resolved with the visitor from the ON resolver, using the view-expansion
            // setting and the flattened table refs.
            visitor.setExpandViewSetting(expand);
            visitor.setTableRefArray(tables);
            visitor.visit(wn);
            if (visitor.hasError()) {
               throw visitor.getException();
            }
         } finally {
            if (subqueriesInjected) {
               Iterator<Integer> iter = tablesInjectingSubqueries.iterator();
               while (iter.hasNext()) {
                  resolver.removeSubselectInjector(iter.next());
               }
            }
         }
      }
      
      int l = select.getGroupBySize();
      for (int j=0; j<l; j++) {
         Selectable selectable = select.getGroupBySelectable(j);
         Selectable[] s = resolver.resolve(selectable, tables, select.getExpandViewSetting());
         // Only the first resolved selectable replaces each GROUP BY entry.
         select.setGroupBySelectable(j, s[0]);
      }
      
      wn = select.getHavingnode();
      if ( null!=wn) {
         // HAVING reuses the same visitor and the same flattened table refs.
         ResolveWhereNodeVisitor visitor = onClauseVisitor.getVisitor();
         visitor.setTableRefArray(tables);
         visitor.visit(wn);
         if (visitor.hasError()) {
            throw visitor.getException();
         }
      }
      
      if ( select.hasTimeseriesClause() ) {
         // The timeseries clause is resolved after the select list, and its first result is cast
         // to AnalyticalFunction.
         Selectable s[] = resolver.resolve( select.getTimeseriesClause(), tables, select.getExpandViewSetting() );
         select.setTimeseriesClause( (AnalyticalFunction)s[0] );
      }
      
      resolver.nullUnauthorizedColumns = b;
      
      chain.doFilter(command);
   }
   
   /**
    * Keeps the FROM order, replacing each joined table with its non-join children.
    */
   static final TableRef[] getTables(final Select select) {
      List tables = new ArrayList();
      int size = select.tableSize();
      for (int x=0; x<size; x++) {
         TableRef tr = select.getTableRef(x);
         if ( tr instanceof JoinedTable ) {
            JoinedTable jt = (JoinedTable)tr;
            tables.addAll( Arrays.asList(jt.getNonjoinKids()) );
         } else {
            tables.add(tr);
         }
      }
      TableRef[] array = new TableRef[tables.size()];
      return (TableRef[])tables.toArray(array);
   }
   
   private void checkForFilterPredicates(
         final ResolverImpl resolver,
         final TableRef tableref,
         final List<WhereNode> filters,
         final Table table,
         final List<Table> filteredTables
         ) throws CompositeException {
      
      // The resolver's cached predicate for this table is checked first; only when none is cached
      // is the row-based security filter fetched, written against the placeholder alias.
      String filter = resolver.getInjectedPredicate( table.getMetadataId() );
      if (filter==null) {
         filter = RowBasedSecurityApi.getFilterExpression( 
                     resolver.getRepository(),
                     resolver.getTransactionContext(), 
                     table.getMetadataId(),
                     UNIVERSAL_TABLE_ALIAS );
      }
      if (filter!=null) {
         // The predicate text is cached in the resolver, so later lookups of this table through
         // the same resolver reuse it.
         resolver.setInjectedPredicate( 
               table.getMetadataId(),
               filter );
         // The placeholder is replaced with the table's alias or name, converted by
         // ParserUtil.convert, and the result parsed. filters and filteredTables are appended
         // together so index i in one matches index i in the other.
         filters.add( parsePredicate(filter.replace(UNIVERSAL_TABLE_ALIAS, ParserUtil.convert(getTableAlias(tableref)))) );              
         filteredTables.add( table );                    
      }
   }
   
   private static String getTableAlias(final TableRef ref) {
      // Get alias or if it does not exist use name                             
      String tableAlias = ref.getAlias();
      // An empty alias counts as missing, so alias "" falls back to the table name.
      return (tableAlias != null && tableAlias.length() > 0) ? tableAlias : ref.getName();
   }
   
   private static WhereNode parsePredicate(final String sqlText) throws CompositeException {
      if ( sqlText == null || sqlText.length() == 0 ) {
         return null;
      }
      
      SqlParser parser;
      try {
         // The text is wrapped in parentheses so the whole of it parses as one predicate, even
         // when it contains OR.
         parser = new SqlParser( new SqlLexer( new StringReader( "("+sqlText+")" ) ) );
         return parser.predicate();
      } catch (Exception e) {
         throw new CompositeException( e );
      }
   }
   
   
   /**
    * @param resolver The Resolver
    * @param select The Select command
    * @param predicates The predicates to inject
    * @param tables The tables to check for subqueries
    * @throws Exception If one of the views to inject has a subquery loop
    * @return the ids of the tables whose predicates contain a subquery
    */
   private static Set<Integer> injectPredicates(
         final Resolver resolver,
         final Select select,
         final ArrayList<WhereNode> predicates,
         final ArrayList<Table> tables
         ) throws Exception {
      // Create set of subselect ids                                            
      Set<Integer> injectors = getSubSelectInjectors(resolver, predicates, tables);
      // Now create the composite predicate (push the where node onto predis to simplify logic)
      if (select.hasWherenode()) {
         // The WHERE node is appended after getSubSelectInjectors has run, so the predicate and
         // table lists are still aligned there; it becomes the right-most operand.
         predicates.add(select.getWherenode());
      }
      select.setWherenode( conjoinWhereNodes(predicates) );
      return injectors;
   }
   
   /*
    * Collects the ids of the tables whose predicate has a subquery.
    * A table that is already an injector is a cyclic dependency and rejects the query.
    */
   @SuppressWarnings("unchecked")
   private static Set<Integer> getSubSelectInjectors(
         final Resolver resolver,
         final ArrayList<WhereNode> predicates,
         final ArrayList<Table> tables
         ) throws Exception {
      // predicates.get(i) belongs to tables.get(i). A table is added only when its predicate
      // contains a subquery, and a table already registered in the resolver aborts the query.
      Set<Integer> injectors = new HashSet<Integer>();
      DetectSubSelectWhereNodeVisitor visitor = new DetectSubSelectWhereNodeVisitor();
      for (int i = 0; i < predicates.size(); i++) {
         visitor.checkWhereNode(predicates.get(i));
         if (visitor.hasSubSelect()) {
            int id = tables.get(i).getMetadataId();
            if (resolver.hasInjector(id)) {
               throw new Exception("Cannot execute filter policy with cyclic dependency on " + tables.get(i).getQualifiedName());
            }
            injectors.add(id);
         }
      }
      return injectors;
   }
   
   /**
    * Takes the list of predicates and conjoins them together with AND.
    * The list is altered, as its first node is removed.
    * 
    * @param nodes list of nodes (predicates)
    * @return new where node
    */
   private static WhereNode conjoinWhereNodes(final List<WhereNode> nodes
                                              ) {
      int size = nodes.size();
      if (size == 0) {
         return null;
      }

      // The result is built left-deep: [p1, p2, p3] becomes ((p1 AND p2) AND p3), and a single
      // node is returned unchanged.
      WhereNode current = nodes.remove(0);

      for (WhereNode node : nodes) {
         BinaryWhereNode and = new BinaryWhereNode();
         and.setLeft(current);
         and.setRight(node);
         and.setAnd();
         current = and;
      }
      return current;
   }

   private static final class DetectSubSelectWhereNodeVisitor extends WhereNodeVisitor { 
      private boolean hasSubquery = false;

      public boolean hasSubSelect() { 
         return hasSubquery;
      }

      public void checkWhereNode(final WhereNode node) {
         // The flag is cleared on each call so every predicate is judged on its own.
         hasSubquery = false;
         this.visit( node );
      }

      @Override
      protected void visitLeafWhereNode(final LeafWhereNode node) {
         // A comparison counts when either operand is a subquery.
         if (node.getLeft() instanceof SubquerySelectable || node.getRight() instanceof SubquerySelectable) {
            hasSubquery = true;
         }
      }

      @Override
      protected void visitLikePredicate(final LikePredicate likePredicate) { }

      @Override
      protected void visitNullPredicate(final NullPredicate nullPredicate) { }

      @Override
      protected void visitInPredicate(final InPredicate inPredicate) { 
         if (inPredicate.hasSubquery()) {
            this.hasSubquery = true;
         }
      }

      @Override
      protected void visitExistsPredicate(final ExistsPredicate existsPredicate) { 
         // EXISTS always contains a subquery.
         this.hasSubquery = true;
      }
   }

   class CrossProcedureJoinVisitor extends TableRefVisitor {
      @Override
      protected void visitJoinedTable(final JoinedTable joinedTable) {
         // A CROSS PROCEDURE join becomes an INNER PROCEDURE join with an always-true 1 = 1 search
         // condition, and the super call continues into its children.
         if (joinedTable.getJoinType().equals("CROSS PROCEDURE")) {
            joinedTable.setJoinType("INNER PROCEDURE");
            LeafWhereNode leaf = new LeafWhereNode();
            leaf.setOp("=");
            leaf.setLeft(new Literal(JdbcDataTypes.INTEGER, "1"));
            leaf.setRight(new Literal(JdbcDataTypes.INTEGER, "1"));
            joinedTable.setSearchCondition(leaf);
         }
         super.visitJoinedTable(joinedTable);
      }
   }
}
