/*
 * Validates a CREATE TABLE command and binds it to the data source and physical path where the
 * table will be created. doFilter first runs checkColumns, which enforces column and key rules
 * with parser error codes. It then runs determineDataSourceBindings, which either builds the path
 * from the resolver's default data source parts for internal DDL or maps the table into the
 * container named by the ddlContainerPath attribute. Only after both succeed is the command passed
 * on.
 */
package com.telrator.cdms.services.parser;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.common.CompositeException;
import com.telrator.common.Pair;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.RepositoryAuthException;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.primitives.MetadataPrimitives;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CreateTableFilter implements CommandFilter {

	public CreateTableFilter() {
	}

	public void doFilter(final Command c, final Resolver r, final CommandChain chain) throws CompositeException {
		if (!(r instanceof ResolverFullyQualified)) {
			final Object[] objects={
					new Integer(c.getParsedLineNumber()), new Integer(c.getParsedColumnNumber())
			};
			throw new ParserRuntimeException(2920290, objects);
		}
		final ResolverFullyQualified resolver=(ResolverFullyQualified) r;

		final CreateTable statement=(CreateTable) c;

		checkColumns(statement);
		
		determineDataSourceBindings(statement, resolver);

		chain.doFilter(c);
	}

	/**
	 * Both branches set the statement's data source and the table's slashed name. Only the
	 * configured-container branch also rewrites the table's catalog and schema and records the
	 * virtual container path.
	 */
	private static void determineDataSourceBindings(final CreateTable statement, final ResolverFullyQualified resolver) throws CompositeException {
		final Table t=statement.getTable();
		
		if (DdlStatement.isInternalDDL(statement)) {
			// check that the data source exists
			final DataSource dataSource=resolver.getCachedDataSource(resolver.getContainer().getDatasourceId());
			if (dataSource==null) {
				throw new CompositeException("Data source "+resolver.getContainer().getPath()+" not found.", null);
			}
			statement.setDatasourceMetaData(dataSource);
			statement.setDatasourceMetadataId(dataSource.getId());
			
			// build the slashed name from the default data source parts.
			List<String> list=new ArrayList<String>(resolver.getDefaultDatasourceParts());
			if (t.hasCatalogString()) {
				list.add(t.getCatalog());
			}
			if (t.hasSchemaString()) {
				list.add(t.getSchema());
			}
			list.add(t.getName());
			
			String[] array=new String[list.size()];
			list.toArray(array);
			t.setSlashedName(array);
			return;
		}
		
		// Taken before the catalog and schema are overwritten below, so error messages show the
		// name as the user wrote it.
		String qualifiedTableName=t.getQualifiedName();
		final RepositoryConnection repositoryConnection=resolver.getRepository();
		DataSource virtualDataSource=resolver.getCachedDataSource(resolver.getContainer().getDatasourceId());
		if (virtualDataSource==null) {
			throw new CompositeException("Data source "+resolver.getContainer().getPath()+" not found.", null);
		}
		Container virtualDataSourceContainer=virtualDataSource.getMetadata();
		Container virtualContainer=virtualDataSourceContainer;
		
		// container configured for the physical tables
		String ddlContainerPath=(String) virtualDataSourceContainer.getAttribute("ddlContainerPath");
		if (ddlContainerPath==null || ddlContainerPath.trim().isEmpty()) {
			throw new CompositeException("DDL support has not been configured.", null);
		}
		Pair<Container, List<String[]>> pair=null;
		try {
			// The returned parts list holds the leading path parts at index 0, the catalog at 1
			// and the schema at 2; entries 1 and 2 may be null. An authorization failure becomes
			// the message "Table creation not allowed."
			pair=MetadataPrimitives.parseRelationalDataSourceContainer(resolver.repoConn, ddlContainerPath, 2);
		} catch (final RepositoryAuthException e1) {
			throw new CompositeException("Table creation not allowed.", null);
		}
		final DataSource dataSource=resolver.getCachedDataSource(pair.getLeft().getDatasourceId());
		if (dataSource==null) {
			throw new CompositeException("DDL data source "+pair.getLeft().getPath()+" not found.", null);
		}
		if (!MetadataPrimitives.isLeafContainer(dataSource, pair.getRight(), resolver.tcontext)) {
			throw new CompositeException("Invalid container path: Container "+ddlContainerPath+" must be a leaf container.", null);
		}
		statement.setDatasourceMetaData(dataSource);
		statement.setDatasourceMetadataId(dataSource.getId());
		
		List<String[]> ddlContainerPathParts=pair.getRight();
		List<String> slashedName=new ArrayList<String>();
		for (String part : ddlContainerPathParts.get(0)) {
			slashedName.add(part);
		}
		
		// handle catalog
		if (t.hasCatalogString()) {
			try {
				// The user's catalog and then schema are looked up one step at a time, starting
				// from the virtual data source container, to reach the virtual container. This has
				// to happen before setCatalog and setSchema replace those values.
				virtualContainer=(Container) repositoryConnection.getResource(new Path(virtualContainer.getPath(), t.getCatalog()), (short) 1, false, 2, -1, -1);
			} catch (RepositoryAuthException e) {
				throw new CompositeException("Table creation not allowed.", null);
			}
			if (virtualContainer==null) {
				throw new CompositeException("Catalog "+t.getCatalog()+" not found.", null);
			}
		}
		// The table's catalog is replaced by the configured one, possibly null, whatever the user
		// wrote.
		String ddlContainerCatalogName=(ddlContainerPathParts.get(1)==null)? null: ddlContainerPathParts.get(1)[0];
		t.setCatalog(ddlContainerCatalogName);
		if (ddlContainerCatalogName!=null) {
			slashedName.add(ddlContainerCatalogName);
		}
		
		// handle schema
		if (t.hasSchemaString()) {
			try {
				virtualContainer=(Container) repositoryConnection.getResource(new Path(virtualContainer.getPath(), t.getSchema()), (short) 1, false, 2, -1, -1);
			} catch (RepositoryAuthException e) {
				throw new CompositeException("Table creation not allowed.", null);
			}
			if (virtualContainer==null) {
				throw new CompositeException("Schema "+t.getSchema()+" not found.", null);
			}
		}
		// The schema is handled the same way. For example, parts [[ds, sub], [cat], null] and
		// table T give the slashed name [ds, sub, cat, T] with the schema set to null.
		String ddlContainerSchemaName=(ddlContainerPathParts.get(2)==null)? null: ddlContainerPathParts.get(2)[0];
		t.setSchema(ddlContainerSchemaName);
		if (ddlContainerSchemaName!=null) {
			slashedName.add(ddlContainerSchemaName);
		}
		
		// check view does not exist
		if (repositoryConnection.getResource(new Path(virtualContainer.getPath(), t.getName()), (short) 9)!=null) {
			throw new CompositeException("Virtual table "+qualifiedTableName+" already exists.", null);
		}

		// does the table already exists
		slashedName.add(t.getName());
		if (repositoryConnection.getResource(new Path(slashedName, true), (short) 2)!=null) {
			throw new CompositeException("Physical table for "+qualifiedTableName+" already exists.", null);
		}
		
		// now set new container path to include view name
		t.setSlashedName(slashedName.toArray(new String[slashedName.size()]));		
		statement.setVirtualContainer(virtualContainer.getPath());
	}

	/**
	 * Walks the table elements in order, keeping lowercased column names with their data types. It
	 * rejects repeated column names, unsupported or mismatched types, more than one primary key,
	 * key columns that are missing, repeated or not orderable, and two keys over the same column
	 * set. Because the lookup map fills as definitions are met, a constraint naming a column
	 * defined after it fails with 2920160.
	 */
	static void checkColumns(final CreateTable st) {
		final Set nameset=new HashSet();
		boolean hasPrimaryKey=false;
		final Set uniqueSet=new HashSet();
		final Map columns=new HashMap();

		for (final Iterator it=st.getAllTableElements().iterator(); it.hasNext();) {
			final Object o = it.next();
			if (o instanceof UniquePrimaryKeyConstraint) {
				final UniquePrimaryKeyConstraint c=(UniquePrimaryKeyConstraint) o;
				if (c.isPrimaryKey()) {
					// A table-level primary key that follows any earlier primary key, column-level
					// or table-level, fails with 2920170.
					if (hasPrimaryKey) {
						final Object[] objects={
								new Integer(c.getParsedLineNumber()), new Integer(c.getParsedColumnNumber())
						};
						throw new ParserRuntimeException(2920170, objects);
					}
					hasPrimaryKey=true;
				}
				final Set set=new HashSet();
				for (final Iterator it2=c.getColumns().iterator(); it2.hasNext();) {
					String name=(String) it2.next();

					// The lookup and the duplicate checks both use lowercased names.
					final DataType dt=(DataType) columns.get(name.toLowerCase());
					if (dt==null) {
						final Object[] objects={
								name, new Integer(c.getParsedLineNumber()), new Integer(c.getParsedColumnNumber())
						};
						throw new ParserRuntimeException(2920160, objects);
					}
					if (!DataTypeComparator.isOrderable(dt)) {
						final Object[] objects={
								ParserUtil.getBestDataTypeName(dt), name, new Integer(c.getParsedLineNumber()), new Integer(c.getParsedColumnNumber())
						};
						throw new ParserRuntimeException(2920190, objects);
					}
					
					// Within one constraint, names that are equal after lowercasing count as a
					// repeat, so (Id, ID) fails with 2920180.
					name=name.toLowerCase();
					
					final int size=set.size();
					set.add(name);
					if(size==set.size()) {
						final Object[] objects={
								name, new Integer(c.getParsedLineNumber()), new Integer(c.getParsedColumnNumber())
						};
						throw new ParserRuntimeException(2920180, objects);
					}
				}
				
				// Each key is reduced to a signature of its sorted lowercased names with their
				// 1-based positions, so column order does not matter: (b, A) sorts to [A, b] and
				// gives 1a2b. The sort is case-sensitive and reorders the list returned by
				// getColumns in place.
				final StringBuffer buf=new StringBuffer();
				int index=1;
				Collections.sort(c.getColumns());
				for (final Iterator it2=c.getColumns().iterator(); it2.hasNext(); index++) {
					buf.append(index);
					buf.append(((String) it2.next()).toLowerCase());
				}
				final int size=uniqueSet.size();
				uniqueSet.add(buf.toString());
				if(size==uniqueSet.size()) {
					final Object[] objects={
							new Integer(c.getParsedLineNumber()), new Integer(c.getParsedColumnNumber())
					};
					throw new ParserRuntimeException(2920150, objects);
				}
			} else if (o instanceof ColumnDefinition) {
				final ColumnDefinition def=(ColumnDefinition) o;

				// A name is a repeat when adding it leaves the set size unchanged, so Name and
				// NAME clash.
				final int i=nameset.size();
				// columns is keyed by the lowercased name and filled before the duplicate check,
				// and nameset also holds lowercased names.
				columns.put(def.getName().toLowerCase(), def.getDatatype());
				nameset.add(def.getName().toLowerCase());
				if (nameset.size() == i) {
					final Object[] array={
							def.getName(),
							new Integer(def.getParsedLineNumber()),
							new Integer(def.getParsedColumnNumber())
					};
					throw new ParserRuntimeException(2920100, array);
				}
				
				// OTHER, STRUCT and ARRAY columns are not supported
				switch (JdbcDataTypes.getJdbcType(def.getDatatype())) {
				case 1111:
				case 2002:
				case 2003:
					{
						final Object[] array={
								ParserUtil.getBestDataTypeName(def.getDatatype()),
								new Integer(def.getParsedLineNumber()),
								new Integer(def.getParsedColumnNumber())
						};
						throw new ParserRuntimeException(2920120, array);
					}
				}
				// A default value must be insertable into the column's type as judged by
				// DataTypeComparator.canInsertInto; otherwise error 2902070 is raised.
				if (def.hasDefaultValue()) {
					if (!DataTypeComparator.canInsertInto(def.getDatatype(), def.getDefaultValue().getDataType())) {
						final Object[] array={
								ParserUtil.getBestDataTypeName(def.getDatatype()),
								def.getName(),
								ParserUtil.getBestDataTypeName(def.getDefaultValue().getDataType()),
								new Integer(def.getParsedLineNumber()),
								new Integer(def.getParsedColumnNumber())
						};
						throw new ParserRuntimeException(2902070, array);
					}
				}
				if (def.isPrimaryKey()) {
					if (hasPrimaryKey) {
						final Object[] objects={
								new Integer(def.getParsedLineNumber()), new Integer(def.getParsedColumnNumber())
						};
						throw new ParserRuntimeException(2920170, objects);
					}
					hasPrimaryKey=true;
					
					if (!DataTypeComparator.isOrderable(def.getDatatype())) {
						final Object[] objects={
								ParserUtil.getBestDataTypeName(def.getDatatype()), def.getName(), new Integer(def.getParsedLineNumber()), new Integer(def.getParsedColumnNumber())
						};
						throw new ParserRuntimeException(2920190, objects);
					}
				}
				// A column-level unique or primary key gets the one-column signature, e.g. 1x for
				// column X, so UNIQUE on X together with a table-level UNIQUE (x) fails with
				// 2920150.
				if (def.isUnique() || def.isPrimaryKey()) {
					final int size=uniqueSet.size();
					uniqueSet.add(""+1+def.getName().toLowerCase());
					if(size==uniqueSet.size()) {
						final Object[] objects={
								new Integer(def.getParsedLineNumber()), new Integer(def.getParsedColumnNumber())
						};
						throw new ParserRuntimeException(2920150, objects);
					}
				}
			}
		}
	}

}
