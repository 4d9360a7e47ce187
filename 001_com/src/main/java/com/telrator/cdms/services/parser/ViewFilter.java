/*
 * Rewrites the tables of a select so that views become derived tables holding their definition,
 * before the command goes down the filter chain. The definition is either the view's own stored
 * query or a select over its cache table. doFilter flattens the select's table list through
 * getTables, then picks a path for each plain table from its physical flag and the select's
 * expand-view setting. Both expansion paths end by giving one old-ref/new-ref pair to a single
 * reused TableRefReplacer and running it over the whole select. Nested view queries inherit the
 * same setting, and a stack of ids on the resolver catches a view that comes up again while it is
 * still being expanded.
 */
package com.telrator.cdms.services.parser;

import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.common.CompositeException;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.config.ConfigValue;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.repository.Metadata;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public final class ViewFilter implements CommandFilter {
	
	// Whether Oracle query hints are kept when parsing view queries
	private static ConfigValue pushOracleHints = ConfigValue.get("/sources/oracle/pushOracleQueryHints");

	public ViewFilter() {
	}

	/**
	 * Expands views based on the view expansion setting.
	 */
	public void doFilter(Command command, Resolver resolver, CommandChain chain) throws CompositeException {
		// The cast assumes the chain hands this filter only Select commands; any other command
		// fails here with a ClassCastException.
		Select select = (Select) command;
		// A joined table is represented by its non-join children, so tables inside joins are
		// looked at too.
		TableRef[] tables = getTables(select);
		// One replacer serves every table; setTableRefs resets its pair before each use, so only
		// the current table is swapped.
		TableRefReplacer selectVisitor = new TableRefReplacer();

		for (int i = 0; i < tables.length; i++) {
			TableRef tableRef = tables[i];
			QueryExpression queryExp = null;
			String query = null;
			Table table = null;

			if (tableRef instanceof Table) {
				table = (Table) tableRef;
				// Cursor tables are not expanded; they are bound to the cache data source id and
				// that source's cached metadata.
				if (table.isCursor()) {
					DataSourceManager dsm = DataSourceManager.Provider.getInstance();
					int id = dsm.getCacheDataSourceId();
					table.setDatasourceMetaDataId(id);
					table.setDatasourceMetaData(((ResolverImpl) resolver).getCachedDataSource(id));
				} else if (!table.isWithExpression()) {
					// Physical tables can only be replaced by their cache; they never get inline
					// view expansion.
					if (resolver.isPhysical(table)) {
						table.setPhysicalRepository(true);
						// Setting -1 leaves the table as it is; 0 and 2 use the cache when the
						// view is cached and the resolver allows its data source; any other value
						// does nothing.
						switch (select.getExpandViewSetting()) {
							case -1: 
								break;
							case 0:
							case 2:
								if (resolver.isViewCached(select, table)) {
									try {
										// Index 0 of the mapping is the cache Metadata, whose data
										// source id decides whether the cache may be used;
										// expandCache reads the same list again.
										List list = resolver.getDatabaseCachedViewMapping(table);
										Metadata meta = (Metadata) list.get(0);
										if (resolver.useCachedView(meta.getDatasourceId())) {
											expandCache(resolver, table, select, selectVisitor);
										}
									}
									catch(Exception e) {
										CompositeRuntimeException.rethrow(e);
									}
								}
								break;
							default: break;
						}
					} else {
						
						table.setPhysicalRepository(false);
						// A metadata id already on the resolver's stack means this view is already
						// being expanded further out; it is rejected rather than expanded again.
						if (resolver.contains(table.getMetadataId())) {
							Object[] objects = { table.getName() };
							throw new ParserException(2902400, objects); 
						}
						// Here -1 skips the table, and 2 with no cached view also skips it; 0 with
						// no cache, or 0 or 2 whose cache the resolver refuses, falls through to
						// the inline expansion below, as does any other value.
						switch (select.getExpandViewSetting()) {
							case -1:
								continue;
							case 0:
							case 2:
								if (resolver.isViewCached(select, table)) {
									try {
										List<Object> list = resolver.getDatabaseCachedViewMapping(table);
										Metadata meta = (Metadata) list.get(0);
										if (resolver.useCachedView(meta.getDatasourceId())) {
											expandCache(resolver, table, select, selectVisitor);
											// After a cache expansion the inline path must not run
											// for this table.
											continue;
										}
									}
									catch(Exception e) {
										CompositeRuntimeException.rethrow(e);
									}
								}
								else {
									if (select.getExpandViewSetting() == 2) {
										continue;
									}
								}
							default:
								break;
						}

						// The id is pushed before parsing and popped only after the column check,
						// so views resolved inside this query see it on the stack.
						query = resolver.getViewQuery(table);
						resolver.push(table.getMetadataId());

						// A null or blank stored query is reported with the view's path, its parse
						// position and a fixed message.
						if (query == null || query.trim().equals("")) // $codepro.audit.disable
						{
							String msg = "View is newly created and has not been saved."; // $NON-NLS-1$
							Object[] objects = {
									ParserUtil.toPath(table.getSlashedName()),
									Integer.toString(table.getParsedLineNumber()),
									Integer.toString(table.getParsedColumnNumber()),
									msg };
							throw new ParserException(2902050, objects);
						}

						// The setting is saved, switched off while the view's own query is parsed
						// and resolved, and put back after the substitution.
						boolean removeUnauthorized = resolver.isRemoveUnauthorizedColumns();
						resolver.setRemoveUnauthorizedColumns(false);

						SqlParser parser = ParserImpl.getParser(query, pushOracleHints.getBoolean());
						Command cmd;
						try {
							// Parse errors are wrapped with the view's slashed path, or its plain
							// name when it has none, plus its line and column in the outer query.
							cmd = parser.start_rule();
						}  catch (Exception e) {
							String name = table.hasSlashedName() ? ParserUtil.toPath(table.getSlashedName())
									: table.getName();
							Object[] objects = { name,
								Integer.toString(table.getParsedLineNumber()),
								Integer.toString(table.getParsedColumnNumber()),
								e.getMessage() };
							throw new ParserException(2902050, // $codepro.audit.disable
									objects, e); 
						}

						// Only a query expression can stand in for a table; any other statement is
						// rejected.
						if (!(cmd instanceof QueryExpression)) {
							String name = table.hasSlashedName() ? ParserUtil.toPath(table.getSlashedName())
									: table.getName();
							Object[] objects = { name }; // $NON-NLS-1$
							throw new ParserException(2902051, objects); 
						}

						queryExp = (QueryExpression) cmd;

						// Passing the outer setting on means views referenced inside this
						// definition are handled the same way.
						queryExp.setExpandViewSetting(select.getExpandViewSetting());
						// The phase is forced to 2 and the outer correlated tables are taken off
						// the resolver, so the view body resolves on its own; both are restored
						// after a successful resolve.
						int phase = resolver.getPhase();
						resolver.setPhase(2);
						List correlatedTables = resolver.removeAllCorrelatedTables();
						try {
							queryExp.resolve(resolver);
						} catch (Exception e) {
							String name = table.hasSlashedName() ? ParserUtil.toPath(table.getSlashedName())
									: table.getName();
							Object[] objects = { name,
								Integer.toString(table.getParsedLineNumber()),
								Integer.toString(table.getParsedColumnNumber()),
								e.getMessage() };
							throw new ParserException(2902050, // $codepro.audit.disable
									objects, e); 
						}
						resolver.addAllCorrleatedTables(correlatedTables);
						resolver.setPhase(phase);

						Selectable[] selectables = queryExp.getSelectables();
						com.telrator.server.repository.Table repositoryTable = ((ResolverImpl) resolver)
								.getRepositoryTable(table.getSlashedName());

						// The stored table's columns must match the view query's projections one
						// for one by position, with the same count, strictly assignable types and
						// equal names; a non-empty alias wins over the projection name.
						if (repositoryTable.getNumColumns() != selectables.length) {
							throw new ParserException(2902044, new Object[0]); 
						}

						for (int k = 0; k < selectables.length; k++) {
							com.telrator.server.repository.Column col = repositoryTable.getColumn(k);
							String name;
							if (selectables[k].getAlias() != null
									&& selectables[k].getAlias().length() > 0) {
								name = selectables[k].getAlias();
							} else {
								name = selectables[k].getName();
							}
							
							// Names are compared with String.equals, so a stored column ID against
							// a projection aliased id fails with 2902045.
							if (!(DataTypeComparator.isStrictlyAssignableFrom(col.getDataType(), selectables[k].getDataType()) 
									&& col.getName().equals(name))){
								Object [] args = { col.getName(), ParserUtil.getBestDataTypeName(col.getDataType()), name, ParserUtil.getBestDataTypeName(selectables[k].getDataType()) };
								throw new ParserException(2902045, args); 
							}
						}

						resolver.pop();

						// The derived table takes the ref's trimmed alias, or the table name when
						// the alias is null or blank; for example, an alias of " v " gives v, and
						// "  " gives the table name.
						String name = tableRef.getAlias();
						if (name == null) {
							name = tableRef.getName();
						} else {
							name = name.trim();
							if ("".equals(name)) { name = tableRef.getName(); }
					
						}

						// The derived table keeps the view's qualified name and metadata id, and
						// the replacer swaps every reference to the old ref, matched by identity,
						// for it across the select.
						DerivedTable dt = new DerivedTable(name, queryExp, table.getQualifiedName(), table.getMetadataId());
						selectVisitor.setTableRefs(tableRef, dt);
						select.accept(selectVisitor);

						resolver.setRemoveUnauthorizedColumns(removeUnauthorized);
					}
				}
			}
		}

		// Called once after every table is handled, so later filters see the rewritten select.
		chain.doFilter(command);
	}

	/**
	 * @return the table refs of the select statement, with each JoinedTable
	 *         replaced by its non-join children.
	 */
	TableRef[] getTables(Select select) {
		List tables = new Vector();
		int tableCount = select.tableSize();
		for (int i = 0; i < tableCount; i++) {
			TableRef tableRef = select.getTableRef(i);
			if (tableRef instanceof JoinedTable) {
				JoinedTable joinedTable = (JoinedTable) tableRef;
				// Each joined table adds its getNonjoinKids array in place of itself; the join
				// node itself is not returned.
				tables.addAll(Arrays.asList(joinedTable.getNonjoinKids()));
			} else {
				tables.add(tableRef);
			}
		}

		// toArray fills the presized array, so an empty select gives a zero-length TableRef array.
		TableRef[] array = new TableRef[tables.size()];
		return (TableRef[]) tables.toArray(array);
	}

	/**
	 * Replaces a cached view with a derived table over a select of its cache table. By index, the
	 * mapping list holds the cache Metadata, an alias-to-source-column map, an alias-to-data-type
	 * map and an alias-to-source-id map; the three maps share the alias keys.
	 */
	void expandCache(Resolver resolver, Table table, Select select, TableRefReplacer selectVisitor)
	throws CompositeException
	{
		List list = resolver.getDatabaseCachedViewMapping(table);
		Metadata meta = (Metadata) list.get(0);
		Map columns = (Map) list.get(1);
		Map datatypeMap = (Map) list.get(2);
		Map idMap = (Map) list.get(3);
		// OTPS mode for this table changes two things: the source table is aliased to its own
		// name, and no cachekey filter is added.
		boolean isInOTPSMode = resolver.isInOTPSMode(table.getSlashedName());
		
		Select cacheSelect = new Select();
		String[] pathArray = ParserUtil.toPathArray(meta.getPath().getParts());
		Table sourceTable = new Table(pathArray);
		// The table path is the cache's, while the source slashed name and source id point back at
		// the view's repository resource.
		sourceTable.setSourceSlashedName(ParserUtil.toPathArray(((ResolverImpl) resolver).getRepository()
					.getResource(table.getMetadataId()).getPath().getParts()));
		sourceTable.setSourceid(table.getMetadataId());
		if (isInOTPSMode) {
			sourceTable.setAlias(sourceTable.getName());
		}
		cacheSelect.addTableRef(sourceTable);

		Iterator<Map.Entry<String, String>> it = columns.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String>e = it.next();
			String key = e.getKey();
			String value = e.getValue();
			Selectable selectable = null;
			// Each entry yields one projection aliased to its key, in the columns map's iteration
			// order. The projection is the source column, tagged with its source id when one is
			// mapped and wrapped in CAST(column, type) when the key has a data type; for example,
			// key amount with value AMT and a DECIMAL type gives CAST(AMT, DECIMAL) aliased
			// amount.
			Column column = new Column(value);
			Integer id = (Integer) idMap.get(key);
			if (id != null) {
				column.setSourceId(id.intValue());
			}
			selectable= column;
			Object datatype = datatypeMap.get(key);
			if (datatype != null)
			{
				CastFunction castFunction = new CastFunction();
				castFunction.addArgument(column);
				Literal literal = new Literal((DataType) datatype);
				castFunction.addArgument(literal);
				selectable = castFunction;
			}
			selectable.setAlias(key);
			cacheSelect.addSelectable(selectable);
		}
		
		if (!isInOTPSMode) {
			// add cachekey clause
			LeafWhereNode leaf = new LeafWhereNode();
			leaf.setLeft(new Column("cachekey"));  // $NON-NLS-1$
			leaf.setRight(new CacheLiteral (JdbcDataTypes.INTEGER.createValue()));
			leaf.setOp("=");
			cacheSelect.setWherenode(leaf);
		}
		
		// push(0) and phase 2 surround the cache select's resolution; the earlier phase is
		// restored and the 0 popped only when it succeeds, and a failure is raised as
		// ParserRuntimeException with the view's path and position.
		int phase = resolver.getPhase();
		resolver.push(0);
		resolver.setPhase(2);
		try {
			cacheSelect.resolve(resolver);
		} catch (Exception e) {
			Object[] objects = {
					ParserUtil.toPath(table.getSlashedName()),
					Integer.toString(table.getParsedLineNumber()),
					Integer.toString(table.getParsedColumnNumber())
					};
			throw new ParserRuntimeException(2920242, e, objects);
		}
		resolver.setPhase(phase);
		resolver.pop();

		// Unlike the inline path, the alias is used untrimmed whenever hasAlias reports one.
		String tableName = table.hasAlias() ? table.getAlias() : table.getName();
		DerivedTable dt = new DerivedTable(tableName, cacheSelect, table.getQualifiedName(), table.getMetadataId());
		selectVisitor.setTableRefs(table, dt);
		select.accept(selectVisitor);
	}

	/**
	 * Visitor that rewrites a command so every reference to oldOne, matched by identity, points to
	 * newOne instead: the table slots of each select, join sides, and columns bound to it. The
	 * inherited visitor and tableVisitor fields are set here to do the column and join work.
	 */
	class TableRefReplacer extends DefaultCommandVisitor {

		private TableRef oldOne;
		private DerivedTable newOne;

		public TableRefReplacer() {
			visitor = new SelectableVisitor() {
				protected void visitColumn(Column column) {
					// A bound column is repointed and takes its data type from the derived table's
					// projection whose projection name equals the column's resolved name; if the
					// column has no alias and its name differs from that projection's alias or
					// name, it is aliased to its own name so its output name is kept.
					if (column.getTableRef() == oldOne) {
						column.setTableRef(newOne);
						column.getName();
						
						Selectable[] projections = newOne.getQueryExpression().getSelectables();
						for (Selectable sel : projections) {
							if (column.getResolvedName().equals(sel.getProjectionName())) {
								column.setDataType(sel.getDataType());
								String alias = sel.hasAlias() ? sel.getAlias() : sel.getName();
								
								if (!column.hasAlias() && !column.getName().equals(alias)) {
									column.setAlias(column.getName());
								}
								break;
							}
						}
					}
				}
			};
			// Where-node traversal is routed back to this replacer, so conditions are visited with
			// the same pair.
			visitor.setDefaultWhereNodeVisitor(this);
			tableVisitor = new TableRefVisitor() {
				protected void visitJoinedTable(JoinedTable joinedTable) {
					if (joinedTable.getLeft() == oldOne) {
						joinedTable.setLeft(newOne);
					}
					if (joinedTable.getRight() == oldOne) {
						joinedTable.setRight(newOne);
					}
					// A join's search condition is visited too, so columns in its ON clause are
					// repointed.
					if(joinedTable.hasSearchCondition()){
						TableRefReplacer.this.visitor.getWhereVisitor().visit(joinedTable.getSearchCondition());
					}
				}

				// The join node is rewritten before its sides are visited, so a swapped side is
				// visited as the new derived table.
				protected void traverseJoinedTable(JoinedTable joinedTable) {
					visitJoinedTable(joinedTable);
					visit(joinedTable.getLeft());
					visit(joinedTable.getRight());
				}

				// Derived tables, including ones inserted earlier, are entered with this whole
				// replacer so their inner queries are rewritten too.
				protected void visitDerivedTable(DerivedTable dt) {
					dt.getQueryExpression().accept(TableRefReplacer.this);
				}
			};
		}

		/**
		 * Must be called before each accept; the pair stays in place until the next call.
		 */
		void setTableRefs(TableRef oldOne, DerivedTable newOne) {
			this.oldOne = oldOne;
			this.newOne = newOne;
		}

		public void visitSelect(Select query) {
			int size = query.tableSize();
			for (int j = 0; j < size; j++) {
				// Top-level table slots are swapped first; super.visitSelect then visits the rest
				// with the swapped refs.
				if (query.getTableRef(j) == oldOne) {
					query.setTableRef(j, newOne);
				}
			}
			super.visitSelect(query);
		}
	}
}
