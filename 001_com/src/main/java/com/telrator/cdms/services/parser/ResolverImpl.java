package com.telrator.cdms.services.parser;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.function.FunctionDef;
import com.telrator.cdms.function.FunctionDefImpl;
import com.telrator.cdms.function.FunctionEngine;
import com.telrator.cdms.function.FunctionException;
import com.telrator.common.CompositeException;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.api.ApiConstants;
import com.telrator.common.api.ApiException;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.api.core.ImpactApi;
import com.telrator.server.repository.Index;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.SQLProcedure;
import com.telrator.server.repository.SQLTable;
import com.telrator.server.repository.SystemTable;
import com.telrator.server.repository.listener.ImpactApiListenerNew;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.AuthorizationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResolverImpl extends Resolver {
    static Logger logger = Logger.getLogger(ResolverImpl.class);	
	

	private static final String[] EMPTY_STRING_ARRAY = new String[] {}; // used by getProcedureProjections

	protected final RepositoryConnection repoConn;
	protected final TransactionContext tcontext;
	AuthorizationManager am = AuthorizationManager.Provider.getInstance();

	// ================================================================
	//
	// Modifier and Type    Field and Description
	// ---------------------------------------------------------------
	//
	// protected RepositoryConnection	    repoConn
	// protected TransactionContext         tcontext
	// AuthorizationManager                 am
	// private Map<Path, Table>             tableCache
	// private Map<Path, Procedure>	        procedureCache
	// private Map<Integer, DataSource>     sourceCache
	// private Map<Path, Column>            columnCache
	// private Map<Path, Link>              linkCache
	// private Map<Integer,Set<String>>     uniqueMap = new HashMap<Integer,Set<String>>()
	//
	// ================================================================
	//
	// Constructor        Description
	// ---------------------------------------------------------------
	//
	// ResolverImpl       (RepositoryConnection repoConn)
	// ResolverImpl       (TransactionContext tcontext)
	//
	// ================================================================
	//
	//  Modifier and Type    Method and Description
	// ---------------------------------------------------------------
	//
	//  RepositoryConnection getRepository()
	//
	//  private boolean hasSecurity(int resid, int privilege)
	//  private boolean hasColumnSecurity(int tid, int cid, int privilege)
	//
	//  String[] getColumns(Table table)
	//  String[] getProcedureProjections(StoredProcedure procedure)
	//  DataType getParameterInputDataType(int position, StoredProcedure proc)
	//  int getParameterInputNullable(int position, StoredProcedure proc)
	//
	//  boolean tableExists(Table t, List defaultDatasource)
	//  boolean procedureExists(StoredProcedure proc, List defaultDatasource)
	//  boolean parameterExists(String parameter, StoredProcedure proc)
	//  int parameterInputCount(StoredProcedure p)
	//
	//  boolean columnExists(String column, Table table)
	//  boolean columnExists(Table t, Column c)
	//
	//  boolean isPhysical(Table table)
	//  boolean isPhysical(StoredProcedure procedure)
	//  boolean isViewCached(Select select, Table table)
	//  boolean useCachedView(int viewCacheDatasourceId)
	//
	//  String getViewQuery(Table table)
	//  String getProcedureQuery(StoredProcedure sp)
	//
	//  void visitColumn(Column c, Table t)
	//  void visitTable(Table t)
	//  void visitProcedure(StoredProcedure p)
	//
	//  void visitParameter(Column column, StoredProcedure sp)
	//
	//  boolean parameterExists(
	//    String sp_procedure, String sp_parameter, StoredProcedure proc)
	//  boolean parameterExists(
	//    String sp_catalog, String sp_schema, String sp_procedure, String sp_parameter, StoredProcedure proc)
	//  boolean columnExists(String c_table, String c_column, Table t)
	//  boolean columnExists(String c_catalog, String c_schema, String c_table, String c_column, Table t)
	//  boolean tablesEqual(String c_table, Table t)
	//  boolean tablesEqual(Table t, String[] array)
	//  boolean tablesEqual(Table t, String c_catalog, String c_schema, String c_table)
	//  boolean proceduresEqual(StoredProcedure p, String sp_catalog, String sp_schema, String sp_procedure)
	//  boolean proceduresEqual(String sp_procedure, StoredProcedure p)
	//  int[] getProcedureParameterDirections(StoredProcedure sp)
	//  DataType[] getParameterDataTypes(StoredProcedure proc)
	//
	//  com.telrator.server.repository.Table getRepositoryTable(String[] array)
	//  com.telrator.server.repository.Table getRepositoryTable(Path path)
	//  com.telrator.server.repository.Table getRepositoryTable(Path path, int tableSecurity, int line, int col)
	//
	//  com.telrator.server.repository.Column getRepositoryColumn(String[] tableArray, String column)
	//  Procedure getRepositoryProcedure(String[] array)
	//  Procedure getRepositoryProcedure(Path path)
	//
	//  Parameter[] getParameters(String[] array)
	//  Link getRepositoryLink(Path path)
	//  DataSource getCachedDataSource(int datasourceId)
	//  Parameter getNonInParameter(Procedure proc)
	//  boolean isTablesEqual(String c_table, String[] tablePath)
	//  boolean isTablesEqual(String c_catalog, String c_schema, String c_table, String[] tablePath)
	//  boolean isProceduresEqual(String c_catalog, String c_schema, String c_procedure, String[] tablePath)
	//  int isAllowedInTableExpression(DataType[] dtArray)
	//  int isAllowedInTableExpression(Metadata m)
	//  FunctionDef getFunctionDefinition(String name, DataType[] array, ParsedObject po)
	// 
	// ================================================================
	
	public ResolverImpl(RepositoryConnection repoConn) {
		// Without a transaction context, getCachedDataSource always uses the DataSourceManager.
		this.tcontext = null;
		this.repoConn = repoConn;
	}

	public ResolverImpl(TransactionContext tcontext) {
		this.tcontext = tcontext;
		this.repoConn = tcontext.getRepositoryConnection();
	}

	//--------------------------------------------------------------------------
	// Return RepositoryConnection
	//--------------------------------------------------------------------------
	public RepositoryConnection getRepository() {
		return repoConn;
	}

	//--------------------------------------------------------------------------
	// Check to see if the user has the specified security level for a resource
	//--------------------------------------------------------------------------
	private boolean hasSecurity(int id, int requiredSecurity) {
		return am.hasEffectiveResourcePrivilege(repoConn, id, requiredSecurity);
	}

	//--------------------------------------------------------------------------
	// Check to see if the user has the specified security level for a column
	//--------------------------------------------------------------------------
	private boolean hasColumnSecurity(int tid, int id, int requiredSecurity) {
		return am.hasEffectiveColumnPrivilege(repoConn, tid, id, requiredSecurity);
	}

	//--------------------------------------------------------------------------
	// Return an array of columns for a given table
	// note: This is needed to satisfy a request for  'SELECT *'
	//--------------------------------------------------------------------------
	public String[] getColumns(Table tab) {
		if (tab.isWithExpression()) {
			String[] array = new String[tab.getWith().getColumnList().size()];
			int j = 0;
			for (Iterator it = tab.getWith().getColumnList().iterator(); it.hasNext();) {
				array[j++] = ((Column) it.next()).getName();
			}
			return array;
		}

		com.telrator.server.repository.Table t = getRepositoryTable(tab.getSlashedName());
		if (t == null) return null;
		String[] out = new String[t.getNumColumns()];
		for (int j = 0; j < out.length; j++) {
			out[j] = t.getColumn(j).getName();
		}
		return out;
	}

	//--------------------------------------------------------------------------
	// Return an array of column names for stored procedures (i.e. used in FROM)
	//--------------------------------------------------------------------------
	public String[] getProcedureProjections(StoredProcedure sp) {
		Procedure proc = getRepositoryProcedure(sp.getSlashedName());

		// For a single cursor output, the projected columns are the cursor's record elements.
		// Otherwise they are the names of the output-direction parameters, in declaration order.
		if (sp.isOnlyHasOneTableCursorOutput()) {
			// the cursor is the first parameter that is not IN only
			Parameter parameter = getNonInParameter(proc);
			RecordDataType rdt = (RecordDataType) parameter.getDataType();

			boolean found = false;
			RecordElement[] elements = rdt.getElements();
			String[] array = new String[elements.length];
			for (int j = 0; j < elements.length; j++) {
				RecordElement element = elements[j];
				array[j] = element.getName();
			}
			return array;
		}

		// Zero parameters return the shared empty array.
		if (proc.getNumParameters() == 0)
			return EMPTY_STRING_ARRAY;

		int size = proc.getNumParameters();
		List list = new ArrayList(size);
		for (int j = 0; j < size; j++) {
			Parameter p = proc.getParameter(j);
			// only get parameters with an output direction
			if ((p.getDirection() & 0xe) != 0) {
				list.add(p.getName());
			}
		}

		String[] array = new String[list.size()];
		list.toArray(array);
		return array;
	}

	//--------------------------------------------------------------------------
	// Return datatype for a given input parameter position and procedure
	//--------------------------------------------------------------------------
	@Override
	public DataType getParameterInputDataType(int position, StoredProcedure proc) throws CompositeException {
		// Position counts input and inout parameters only. For example, with directions OUT, IN,
		// INOUT, position 0 is the second parameter and position 1 is the third. A position past
		// the last input returns null.
		Parameter[] array = getParameters(proc.getSlashedName());
		int count = 0;
		for (int k = 0; k < array.length; k++) {
			if ((array[k].getDirection() & 3) > 0) {
				if (count == position) {
					return array[k].getDataType();
				}
				count++;
			}
		}
		return null;
	}

	//--------------------------------------------------------------------------
	// Return nullability for a given input parameter position and procedure
	//--------------------------------------------------------------------------
	@Override
	public int getParameterInputNullable(int position, StoredProcedure proc) throws CompositeException {
		// Counts positions the same way as getParameterInputDataType, but throws
		// IllegalArgumentException instead of returning null when the position is out of range.
		Parameter[] array = getParameters(proc.getSlashedName());
		int count = 0;
		for (int k = 0; k < array.length; k++) {
			if ((array[k].getDirection() & 3) > 0) {
				if (count == position) {
					return array[k].getNullable();
				}
				count++;
			}
		}
		throw new IllegalArgumentException();
	}

	//--------------------------------------------------------------------------
	// Return true if table exists
	//--------------------------------------------------------------------------
	public boolean tableExists(Table t, List defaultDatasource) {
		// The list is copied so the caller's defaults are not modified. For example, defaults [A,
		// B] with schema S and table T give the path A/B/S/T. Catalog and schema are added only
		// when present.
		List list = new ArrayList(defaultDatasource);
		if (t.hasCatalogString())
			list.add(t.getCatalog());
		if (t.hasSchemaString())
			list.add(t.getSchema());
		list.add(t.getName());

		String[] array = new String[list.size()];
		list.toArray(array);
		Metadata meta = getRepositoryTable(array);
		return (meta != null);
	}

	//--------------------------------------------------------------------------
	// Return true if procedure exists
	//--------------------------------------------------------------------------
	public boolean procedureExists(StoredProcedure proc, List defaultDatasource) {
		List list = new ArrayList(defaultDatasource);
		if (proc.hasCatalogString())
			list.add(proc.getCatalog());
		if (proc.hasSchemaString())
			list.add(proc.getSchema());
		list.add(proc.getName());

		String[] array = new String[list.size()];
		list.toArray(array);
		Metadata meta = getRepositoryProcedure(array);
		return (meta != null);
	}
	
	//--------------------------------------------------------------------------
	// Verify that the parameter exists on the given procedure
	//--------------------------------------------------------------------------
	public boolean parameterExists(String parameter, StoredProcedure proc) {
		Parameter param = null;

		if (proc.isOnlyHasMultipleScalarOutputs()) {
			return isParmeterDirectionAnyOut(proc.getSlashedName(), parameter);
		}

		// The name must match exactly one cursor element, ignoring case. A name matching two
		// elements returns false, just as no match does.
		if (proc.isOnlyHasOneTableCursorOutput()) {
			Procedure sp = getRepositoryProcedure(proc.getSlashedName());
			param = getNonInParameter(sp);
            RecordDataType rdt = (RecordDataType) param.getDataType();
            
            // the name must match exactly one cursor element
            boolean found = false;
            RecordElement[] elements = rdt.getElements();
            for (int j = 0; j < elements.length; j++) {
                RecordElement element = elements[j];
                if (element.getName().equalsIgnoreCase(parameter)) {
                    if (found)
                    	return false;              	
                    found = true;
                }
            }
            return found;
		}

		// A procedure with neither scalar outputs nor a single cursor output cannot have
		// parameters referenced this way, so this throws instead of returning false.
		throw new ParserRuntimeException(2909700, new Object[] { proc.getName(), proc.getParsedLineNumber(),
				proc.getParsedColumnNumber() });
	}

	//--------------------------------------------------------------------------
	// Return - the number of INPUT parameters found for a given stored procedure
	//--------------------------------------------------------------------------
	@Override
	public int parameterInputCount(StoredProcedure p) {
		Procedure proc = getRepositoryProcedure(p.getSlashedName());
		// -1 distinguishes a missing procedure from one with zero inputs.
		if (proc == null) {
			return -1;
		}

		RecordDataType procType = proc.getSignatureDataType();
		int length = 0;
		for (int j = 0; j < procType.getNumElements(); j++) {
			int dir = procType.getElementDirection(j);
			if ((dir & 3) > 0) // is this an INPUT or INOUT parameter
				length++;
		}
		return length;
	}

	//--------------------------------------------------------------------------
	// Verify that the column exists on the given table
	//--------------------------------------------------------------------------
	public boolean columnExists(String column, Table table) {
        if (table.isWithExpression()) {
        	return null != table.getWith().getColumn(column);
        }
		Metadata meta = getRepositoryColumn(table.getSlashedName(), column);
		return (meta != null);
	}

	//--------------------------------------------------------------------------
	// Verify that the column exists in the given table
	//--------------------------------------------------------------------------
	public boolean columnExists(Table t, Column c) {
		String[] array1 = t.getSlashedName();
		com.telrator.server.repository.Table t1 = getRepositoryTable(array1);
		if (t1 == null)
			return false;

		String[] array2 = c.getSlashedName();
		com.telrator.server.repository.Table t2 = getRepositoryTable(array2);
		if (t2 == null)
			return false;

		// The column's own qualifier must resolve to the same repository table as t, compared by
		// id. Names alone are not enough.
		if (t1.getId() != t2.getId())
			return false;

		return (t2.getChild(c.getName(), (short) 5, false) != null);
	}

	//--------------------------------------------------------------------------
	// Verify that the table is a physical resource
	//--------------------------------------------------------------------------
	@Override
	public boolean isPhysical(Table table) {
		int dsId = table.getDatasourceMetaDataId();

		// -1 means the datasource has not been resolved yet. The id and DataSource are stored on
		// the parsed table so the next call skips the repository lookup. 0 means no data source
		// and is never physical.
		if (dsId == -1) {
			Metadata meta = getRepositoryTable(table.getSlashedName());
			if (meta == null)
				return false;

			dsId = meta.getDatasourceId();
			table.setDatasourceMetaDataId(dsId);
			if (dsId != 0) {
				DataSource ds = getCachedDataSource(dsId);
				table.setDatasourceMetaData(ds);
				return ds != null && ds.isPhysical();
			}
			return false;
		}

		if (dsId == 0)
			return false;

		DataSource ds = getCachedDataSource(dsId);

		if (ds != null)
			return ds.isPhysical();

		return false;
	}

	//--------------------------------------------------------------------------
	// Verify that the package is physical
	//--------------------------------------------------------------------------
	@Override
	public boolean isPhysical(StoredProcedure procedure) {
		int dsId = procedure.getDatasourceMetaDataId();

		if (dsId == -1) {
			Metadata meta = getRepositoryProcedure(procedure.getSlashedName());
			if (meta == null)
				return false;

			dsId = meta.getDatasourceId();
			procedure.setDatasourceMetaDataId(dsId);
			if (dsId != 0) {
				DataSource ds = getCachedDataSource(dsId);
				procedure.setDatasourceMetaData(ds);
				return ds != null && ds.isPhysical();
			}
			return false;
		}

		// Here the datasource id was already known, but the procedure is looked up again so a
		// packaged procedure can pick up its SQL and pass-through data source. The return below
		// still uses the dsId read at entry, not the id set on the procedure here.
		Metadata meta = getRepositoryProcedure(procedure.getSlashedName());
		if (meta.getSubType() == -111) {
			Integer deltaBaseTableId = (Integer) meta.getAttribute("deltaBaseTableId"); // TODO: use static keys
			if (deltaBaseTableId != null) {
				procedure.setDeltaBaseTableId(deltaBaseTableId);
			}
			SQLProcedure p = (SQLProcedure) meta;
			procedure.setPackagedViewSQL(p.getSQL());
			p.getPassThroughDataSource();

			// resolve the pass-through data source
			Metadata datasource = repoConn.getResource(new Path(p.getPassThroughDataSource()), (short) 8);
			
			DataSource ds = getCachedDataSource(datasource.getId());
			
			// update procedure's datasourceId
			procedure.setDatasourceMetaDataId(ds.getId());
			procedure.setDatasourceMetaData(ds);
		}

		if (dsId == 0)
			return false;

		DataSource ds = getCachedDataSource(dsId);

		if (ds != null)
			return ds.isPhysical();

		return false;
	}

	//--------------------------------------------------------------------------
	// Verify that the table is a cached view with a physical data source
	// TODO: Check to verify that the data source is physical
	//--------------------------------------------------------------------------
	@Override
	public boolean isViewCached(Select select, Table table) {
		// test override to force Parser to ignore cached view
		if (hasOption("NO_DATA_CACHE"))
			return false;
		// Either option disables the data cache for this parse.
		if (hasOption("DISABLE_DATA_CACHE"))
			return false; // TODO remove old option - use new option -- what name?

		Metadata meta = getRepositoryTable(table.getSlashedName());
		if (meta == null)
			return false;

		try {
			return CacheApi.isCacheActive(meta);
		} catch (ApiException frse) {
			return false;
		}
	}

	//--------------------------------------------------------------------------
	// Return view caching status for a resource - TODO, change to use caching name
	//--------------------------------------------------------------------------
	@Override
	public boolean useCachedView(int cacheDsId) {
		// if no failed datasources, use cached view
		if (getFailedDsIdSet() == null)
			return true;

		// if cache server is in failed datasource list, do not use cached view
		return !failedDsIds.contains(cacheDsId);
	}

	//--------------------------------------------------------------------------
	// Return the query for view / table
	//--------------------------------------------------------------------------
	@Override
	public String getViewQuery(Table table) {
		Metadata meta = getRepositoryTable(table.getSlashedName());
		if (meta == null)
			return null;
		// Only these two subtypes carry SQL. Any other table returns null.
		if (meta.getSubType() == -121) {
			return ((SQLTable) meta).getSQL();
		}
		if (meta.getSubType() == -125) {
			return ((SystemTable) meta).getExpandedSQL();
		}
		return null;
	}

	//--------------------------------------------------------------------------
	// Return the query for a procedure
	//--------------------------------------------------------------------------
	public String getProcedureQuery(StoredProcedure sp) {
		Metadata meta = getRepositoryProcedure(sp.getSlashedName());
		if (meta == null)
			return null;
		// Only this procedure subtype carries SQL. Other procedures return null.
		if (meta.getSubType() != -112)
			return null;
		return ((SQLProcedure) meta).getSQL();
	}

	//--------------------------------------------------------------------------
	// Verifies that the column exists
	//--------------------------------------------------------------------------
	public void visitColumn(Column c, Table t) throws CompositeException {
		// A WITH column is resolved from the WITH element, always authorized, and skips repository
		// and security lookups.
		if (t.isWithExpression()) {
			Column withColumn = t.getWith().getColumn(c.getName());
			if (withColumn == null) {
		        Object[] objects = { t.getName(), 
		        		t.getParsedLineNumber(), 
		        		t.getParsedColumnNumber() };
				throw new ParserException(2906435, objects);
			}
			c.setDataType(withColumn.getDataType());
			c.setAuthorized(true);
			c.setResolvedName(withColumn.getName());
			return;
		}

		// needs to be revised to work on a table
		Metadata meta = getRepositoryColumn(t.getSlashedName(), c.getName());

		if (meta == null) {
	        Object[] objects = { t.getName(), 
	        		t.getParsedLineNumber(), 
	        		t.getParsedColumnNumber() };
			throw new ParserException(2906435, objects);
		}

		int id = meta.getId();
		int tid = meta.getParent().getId();

		// Column security applies only when a column privilege is requested and the column has a
		// nonzero cid. An unauthorized column throws unless unauthorized columns are to be nulled
		// or removed. In those cases it is kept and marked unauthorized so later stages can null
		// or drop it.
		if (getColumnSecurity() != 0) {
			if (meta.getCid() != 0 && !hasColumnSecurity(tid, id, getColumnSecurity())) {
				if (!nullUnauthorizedColumns && !isRemoveUnauthorizedColumns()) {
					int errorCode = 0;
					switch (getColumnSecurity()) {
						case 1:
							errorCode = 2900520; break;
						case 9:
							// For this requested privilege, the error code depends on whether the
							// user still holds privilege 8 on the column.
							errorCode = (hasColumnSecurity(tid, id, 8)) ?
									2900520 : 2900510; 
						break;
						case 16:
							errorCode = 2900550; break;
						default:
							errorCode = 2900510;
					}
					Object[] array = { c.getName(), 
							c.getParsedLineNumber(), 
							c.getParsedColumnNumber() };
					throw new ParserException(errorCode, array);
				}
				c.setAuthorized(false);
			} else {
				c.setAuthorized(true);
			}
		} else {
			c.setAuthorized(true);
		}
		
		com.telrator.server.repository.Column colmeta = (com.telrator.server.repository.Column) meta;

		// TODO: get data source from TABLE - needs to be revised when implementing CURSOR types
		int dsId = t.getDatasourceMetaDataId();
		// A datasource id of -1 on the parsed table means it has not been resolved yet, so the
		// column's own metadata supplies the id.
		if (dsId == -1) {
			dsId = meta.getDatasourceId();
		}
		
		// determine if the column is unique
		
		com.telrator.server.repository.Table table = colmeta.getTable();
		c.setUnique(isColumnUnique(table, meta.getName()));

		//----------------------------------------
		
		c.setMetadataId(id);
		c.setDatasourceId(dsId);
		c.setDataType(colmeta.getDataType());
		c.setNullable(colmeta.getNullable());
		if (dsId == 0) {
			c.setRepositoryPhysical(false);
		} else {
			DataSource ds = getCachedDataSource(dsId);

			if (ds != null) {
				c.setRepositoryPhysical(ds.isPhysical());
			} else {
				// TODO: throw exception
				c.setRepositoryPhysical(false);
			}
		}

		c.setResolvedName(meta.getName());
	}

	// ---------------------------------------------------------------------------------
	// Map of table id's to single constraint columns
	// ---------------------------------------------------------------------------------

	
	private Map<Integer,Set<String>>	uniqueMap = new HashMap<Integer,Set<String>>();

	/**
	 * Checks whether the column is the only column of a unique index on the table.
	 * The unique columns are collected once per table id.
	 */
	private boolean isColumnUnique(com.telrator.server.repository.Table table, String columnName) 
	{
		// Results are kept per table id for the life of this resolver. An empty set is stored as
		// well, so tables without unique indexes are not scanned again.
		Set<String> uniqueColumns = uniqueMap.get(table.getId());
		// If we haven't found any unique columns yet...
		if (uniqueColumns == null) 
		{
			uniqueColumns = new HashSet<String>();
			uniqueMap.put(table.getId(), uniqueColumns);
			
			// TODO deal with composite key(s)
			for (Index idx : table.getIndexes()) 
			{
				// does this index have only one column?
				if (idx.getNumColumns() == 1) 
				{
					// Test for UNIQUE definition: unique flag or index type 5
					if (idx.isUnique() || idx.getIndexType() == 5) 
					{
						uniqueColumns.add(idx.getColumnName(0));
					}
				}
			}
		}
		
		// The match is case-sensitive. The caller passes the repository's own column name, not the
		// name as it was typed.
		return uniqueColumns.contains(columnName);
	}	

	//--------------------------------------------------------------------------
	// Check the validity of a table reference.
	// protected to allow subclasses in different packages to use this method
	//--------------------------------------------------------------------------
	protected void checkTable(Table t) throws CompositeException {
		// A WITH-expression table passes without a slashed name. Any other table must have one.
		if (!checkWithExpression(t) && !t.hasSlashedName()) {

			Object[] objects = {t.getName(), t.getParsedLineNumber(), t.getParsedColumnNumber()};
			throw new ParserException(2906435, objects);

		}
	}

	//--------------------------------------------------------------------------
	// Visit table
	//--------------------------------------------------------------------------
	@Override
	public void visitTable(Table t) throws CompositeException {
		checkTable(t);
		visitTable2(t);
	}

	//--------------------------------------------------------------------------
	// Visit table - other logic needs to be added here
	//--------------------------------------------------------------------------
	protected void visitTable2(Table t) throws CompositeException {
		// A WITH table has no repository metadata to resolve.
		if (t.isWithExpression()) { // ignore WITH expression table
			return;
		}

		Path path = new Path(Path.ROOT, t.getSlashedName());
		Metadata meta = getRepositoryTable(path, getTableSecurity(), t.getParsedLineNumber(),
				t.getParsedColumnNumber());
		if (meta == null) {
			// For a path under the databases services area, a link found there gets its own error
			// instead of the generic not-found error.
			if (path.startsWith(ApiConstants.PATH_SERVICES_DATABASES)) {
				if (repoConn.getResource(path, (short) 9) != null) {
					throw new ParserException(2910070,
							new Object[] { path, t.getParsedLineNumber(), t.getParsedColumnNumber() });
				}
			}
			Object[] objects = {path, t.getParsedLineNumber(), t.getParsedColumnNumber()};
			throw new ParserException(2906435, objects);
		}

		t.setResolvedName(meta.getName());
		Metadata parent = meta.getParent();
		// The schema is set only if the parent is a schema-type container, and the catalog only if
		// that container's parent is a catalog-type container. Otherwise both stay unset.
		if (parent.getSubType() == -102) {
			t.setResolvedSchema(parent.getName());
			parent = parent.getParent();
			if (parent.getSubType() == -101) {
				t.setResolvedCatalog(parent.getName());
			}
		}
		t.setMetadataId(meta.getId());

		t.setDatasourceMetaDataId(meta.getDatasourceId());
		if (meta.getDatasourceId() != 0) {
			t.setDatasourceMetaData(this.getCachedDataSource(meta.getDatasourceId()));
		}

		//TODO: Really, these two properties should only be set in derived classes.

		t.setUID(meta.getUserId());
		// Cardinality -1 and an empty order are set here as base defaults for derived classes to
		// replace.
		t.setCardinality(-1);
		t.setOrder(new int[0]);

		// The link lookup reuses the table's path, so a link at that path contributes its id.
		meta = getRepositoryLink(path);
		if (meta != null) {
			t.setLinkId(meta.getId());
		}
	}

	protected void checkProcedure(StoredProcedure p) throws CompositeException {
		if (!p.hasSlashedName()) {
			Object[] objects = { p.getName(), p.getParsedLineNumber(),
					p.getParsedColumnNumber() };
			throw new ParserException(2906436, objects);
		}
	}

	/** Override if procedure is set on a data source that
	 *  supports overloads based upon parameter types. */
	protected DataType[] getProcedureParameterDataTypes(StoredProcedure p) {
		return null;
	}

	//--------------------------------------------------------------------------
	// Visit stored procedure
	//--------------------------------------------------------------------------
	@Override
	public void visitProcedure(StoredProcedure p) throws CompositeException {
		checkProcedure(p);
		Path path = new Path(Path.ROOT, p.getSlashedName());
		
		Resource meta = repoConn.getResource(path, (short) 3, false, getProcedureSecurity(), 
				p.getParsedLineNumber(), p.getParsedColumnNumber());
		
		if (meta == null) {
			if (path.startsWith(ApiConstants.PATH_SERVICES_DATABASES)) {
				if (repoConn.getResource(path, (short) 9) != null) {
					throw new ParserException(2910075, new Object[] { path,
							p.getParsedLineNumber(),
							p.getParsedColumnNumber() });
				}
			}
			Object[] objects = { ParserUtil.toPath(p.getSlashedName()),
					p.getParsedLineNumber(), p.getParsedColumnNumber() };
			throw new ParserException(2906436, objects);
		}

		if (ImpactApi.IS_DISABLE && !repoConn.isReadOnly()) {
			ImpactApiListenerNew.analyzeImpact(meta);
		}
		if (meta.getImpactLevel() != 0) {
			p.setImpactMessage(meta.getImpactMessage());
		}

		if (procedureCache == null)
			procedureCache = new HashMap<Path, Procedure>();
		// Stores the resource found by the security-checked lookup, so later
		// getRepositoryProcedure calls on the same path return this object without another
		// repository read.
		procedureCache.put(path, (Procedure) meta);

		/*
		 * check table expression. 
		 * We have to check on the parameters for the outermost type in a procedure, checking the signature is adequate.
	     */		
		DataType[] array = getProcedureParameterDataTypes(p);
		// Uses the overload's parameter types when a subclass supplies them, otherwise the
		// procedure's own output parameters. A status of -1 is the only value that keeps the
		// procedure out of a FROM clause.
		int status = (array == null)?
				isAllowedInTableExpression(meta) : isAllowedInTableExpression(array);
		p.setAllowedInFromClause(status != -1);
		if (status == 2) {
			p.setOnlyHasMultipleScalarOutputs(true);
		} else if (status == 1) {
			p.setOnlyHasOneTableCursorOutput(true);
		}
		
		p.setResolvedName(meta.getName());
		Metadata parent = meta.getParent();
		if (parent.getSubType() == -102) {
			p.setResolvedSchema(parent.getName());
			parent = parent.getParent();
			if (parent.getSubType() == -101)
				p.setResolvedCatalog(parent.getName());
		}
		p.setMetadataId(meta.getId());
		p.setUID(meta.getUserId());
		p.setDatasourceMetaDataId(meta.getDatasourceId());
		if (meta.getDatasourceId() != 0) {
			p.setDatasourceMetaData(this.getCachedDataSource(meta
					.getDatasourceId()));
		}
		p.setOrder(new int[0]);

		meta = getRepositoryLink(path);
		if (meta != null)
			p.setLinkId(meta.getId());
	}

    protected RecordDataType getParameterCursorType(Procedure proc) {
        Parameter parameter = getNonInParameter(proc);
        return (RecordDataType) parameter.getDataType();
    }

    protected int getParameterCursorId(Procedure proc) {
        Parameter parameter = getNonInParameter(proc);
        return parameter.getId();
    }

    //--------------------------------------------------------------------------
	// Verify that the parameter exists on the given procedure
	//--------------------------------------------------------------------------

	public void visitParameter(Column column, StoredProcedure sp) throws CompositeException {

		Procedure proc = getRepositoryProcedure(sp.getSlashedName());
		if (proc == null) {
			// TODO - come up with better error 
			Object[] array = { sp.getName() };
			throw new ParserException(2906436, array);
		}
		
		// Cursor columns match case-insensitively. If no element matches, this returns without
		// error and leaves the column unresolved. If several match, the last one's values remain.
		if (sp.isOnlyHasOneTableCursorOutput()) {
	        RecordDataType rdt = getParameterCursorType(proc);
	        int parameterId = getParameterCursorId(proc);
            
            // resolve the column against the cursor elements
            boolean found = false;
            RecordElement[] elements = rdt.getElements();
            for (int j = 0; j < elements.length; j++) {
                RecordElement element = elements[j];
                if (element.getName().equalsIgnoreCase(column.getName())) {
                    int dsId = proc.getDatasourceId();
                    column.setMetadataId(parameterId);
                    column.setMetadataIndex(j);
                    column.setResolvedName(element.getName());
                    column.setDataType(element.getDataType());
                    if (dsId == 0) {
                        column.setRepositoryPhysical(false);
                    }
                    else {
                        DataSource ds = getCachedDataSource(dsId);
                        if (ds != null) {
                            column.setRepositoryPhysical(ds.isPhysical());
                        }
                        else {
                            // TODO: throw exception
                            column.setRepositoryPhysical(false);
                        }
                    }
                    column.setDatasourceId(dsId);
                }
            }
            return;
        }
		
		// A procedure without parameters cannot supply this column, so this fails before any name
		// matching.
		if (proc.getNumParameters() == 0) {
			// TODO - come up with better error 
			Object[] array = { column.getName(), sp.getName(), sp.toString() };
			throw new ParserException(2906548, array);
		}

		// Physicality is computed once for the procedure and applied to whichever parameter
		// matches below.
		int dsId = proc.getDatasourceId();
		boolean isPhysical = false;
		if (dsId != 0) {
			DataSource ds = this.getCachedDataSource(dsId);
			isPhysical = (ds == null) ? false : ds.isPhysical();
		}

		// Matching lowercases both names, and the first matching parameter wins.
		for (int z = 0; z < proc.getNumParameters(); z++) {
			String p = proc.getParameter(z).getName().toLowerCase();
			if (column.getName().toLowerCase().equals(p)) {
				Parameter parameter = proc.getParameter(z);
				column.setMetadataId(parameter.getId());
				column.setResolvedName(parameter.getName());
				column.setDataType(parameter.getDataType());
				column.setRepositoryPhysical(isPhysical);
				column.setDatasourceId(dsId);
				return;
			}
		}

		// TODO - come up with better error 
		Object[] array = { column.getName(), sp.getName(), sp.toString() };
		throw new ParserException(2906548, array);
	}

	//--------------------------------------------------------------------------
	// Verify that the parameter exists on the given procedure or package
	//--------------------------------------------------------------------------
	public boolean parameterExists(String sp_procedure, String sp_parameter, StoredProcedure proc) {
		String[] array = proc.getSlashedName();
		Procedure p = getRepositoryProcedure(array);

		if (!p.getName().equals(sp_procedure)) {
			return false;
		}

		return parameterExists(p, sp_parameter);
	}

	//--------------------------------------------------------------------------
	// Verify that the parameter exists on the given procedure or package
	//--------------------------------------------------------------------------
	public boolean parameterExists(String catalog, String schema, String procedure, String parameter, StoredProcedure proc) {

		String[] array = proc.getSlashedName();
		Procedure p = getRepositoryProcedure(array);
		if (p == null)
			return false;

		int id = p.getDatasourceId();
		Metadata ds = repoConn.getResource(id);
		Path path = ds.getPath();
		// An empty catalog is skipped, but the schema is always appended after the data source
		// path.
		if (catalog != null && !catalog.equals(""))
			path.append(catalog);
		path.append(schema);
		path.append(procedure);

		Metadata p2 = getRepositoryProcedure(path);

		// True only if the fully qualified path resolves to the same procedure as the parsed
		// reference, compared by id.
		if (p2 == null || p2.getId() != p.getId()) return false;
		return parameterExists(p, parameter);
	}

	//--------------------------------------------------------------------------
	// Verify that the column exists on the given table
	//--------------------------------------------------------------------------
	public boolean columnExists(String c_table, String c_column, Table table) {

		if (table.isWithExpression()) {
			WithElement with = table.getWith();
			if (with.getColumn(c_column) == null) {
				return false;
			}
			return true;
		}

		// A link at the table's path takes precedence, so its name is compared instead of the
		// table's name. The comparison ignores case.
		Metadata t1 = getRepositoryTableLink(table.getSlashedName());

		if (t1 == null)
			return false;

		// this needs to be revised - true if names equal
		if (!t1.getName().equalsIgnoreCase(c_table))
			return false;

		Metadata column = getRepositoryColumn(table.getSlashedName(), c_column);
		return (column != null);
	}

	//--------------------------------------------------------------------------
	// Fully qualified column references are not resolved; always false
	//--------------------------------------------------------------------------
	public boolean columnExists(String catalog, String schema, String tableString, String column, Table table) {
		return false;
	}

	//--------------------------------------------------------------------------
	// Return true if the table names are equal
	//--------------------------------------------------------------------------
	public boolean tablesEqual(String tableString, Table t) {
		Metadata t1 = getRepositoryTableLink(t.getSlashedName());
		if (t1 == null)
			return false;

		// this needs to be revised
		return t1.getName().equalsIgnoreCase(tableString);
	}

	//--------------------------------------------------------------------------
	// Return true if the table names are equal
	//--------------------------------------------------------------------------
	public boolean tablesEqual(Table table, String[] array) {
		if (table.isWithExpression())
			return false;

		Metadata m1 = getRepositoryTable(table.getSlashedName());
		if (m1 == null)
			return false;

		Metadata m2 = getRepositoryTable(array);
		if (m2 == null)
			return false;

		return (m1.getId() == m2.getId());
	}

	//--------------------------------------------------------------------------
	// Return true if the table names are equal
	//--------------------------------------------------------------------------
	public boolean tablesEqual(Table table, String catalog, String schema, String tableString) {
		if (table.isWithExpression()) return false;
		// Any catalog or schema returns false, so only a bare table name reaches the substitution
		// below.
		if (catalog != null && catalog.length() > 0) return false;
		if (schema != null && schema.length() > 0) return false;

		String[] tablePath = table.getSlashedName();
		com.telrator.server.repository.Table t = getRepositoryTable(tablePath);
		if (t == null) return false;

		String[] array = new String[tablePath.length];
		System.arraycopy(tablePath, 0, array, 0, tablePath.length);
		// Replaces the last path element and compares repository ids, so the result is true only
		// when both paths resolve to the same table.
		array[array.length - 1] = tableString;
		if (schema != null && !schema.equals(""))
			array[array.length - 2] = schema;
		if (catalog != null && !catalog.equals(""))
			array[array.length - 3] = catalog;

		com.telrator.server.repository.Table t2 = getRepositoryTable(array);
		if (t2 == null) {
			return false;
		} else {
			return (t2.getId() == t.getId());
		}
	}

	//--------------------------------------------------------------------------
	// Return true if the procedures are equal
	//--------------------------------------------------------------------------
	public boolean proceduresEqual(StoredProcedure p, String catalog, String schema, String name) {
		if (catalog != null && catalog.length() > 0) return false;
		if (schema != null && schema.length() > 0) return false;

		return isProceduresEqual(catalog, schema, name, p.getSlashedName());
	}

	//--------------------------------------------------------------------------
	// Return true if the procedures are equal
	//--------------------------------------------------------------------------
	public boolean proceduresEqual(String procedureString, StoredProcedure p) {
		Metadata p1 = getRepositoryProcedure(p.getSlashedName());
		if (p1 == null) return false;

		// Unlike tablesEqual, this name comparison is case-sensitive.
		return (p1.getName().equals(procedureString) == false) ? false : true;
	}

	//--------------------------------------------------------------------------
	// Get Procedure Parameter Directions
	//--------------------------------------------------------------------------
	@Override
	public int[] getProcedureParameterDirections(StoredProcedure sp) {
		Parameter[] parameters = getParameters(sp.getSlashedName());
		int[] array = new int[parameters.length];
		for (int j = 0; j < array.length; j++) {
			array[j] = parameters[j].getDirection();
		}
		return array;
	}

	//--------------------------------------------------------------------------
	// Get parameter Data Types for stored procedure
	//--------------------------------------------------------------------------
	@Override
	public DataType[] getParameterDataTypes(StoredProcedure proc) throws CompositeException {
		Parameter[] array = getParameters(proc.getSlashedName());
		
		DataType[] types = new DataType[array.length];
		for (int j = 0; j < array.length; j++) {
			types[j] = array[j].getDataType();
		}

		return types;
	}

	//--------------------------------------------------------------------------
	// Checks the repository cache and returns a table metadata object
	//--------------------------------------------------------------------------
	public com.telrator.server.repository.Table getRepositoryTable(String[] array) {
		Path p = new Path(Path.ROOT, array);
		return getRepositoryTable(p);
	}

	//--------------------------------------------------------------------------
	// Checks the repository cache and returns a table metadata object
	//--------------------------------------------------------------------------
	private Map<Path, com.telrator.server.repository.Table> tableCache;
	/**
	 * Only found tables are cached, so a missing path is looked up in the repository again on
	 * every call. Cached entries are never invalidated while this resolver lives.
	 */
	public com.telrator.server.repository.Table getRepositoryTable(Path p) {
		com.telrator.server.repository.Table t = null;

		if (tableCache != null) {
			t = tableCache.get(p);
		}
		if (t == null) {
			t = (com.telrator.server.repository.Table) repoConn.getResource(p,
					(short) 2, false);
			if (t != null) {
				if (tableCache == null)
					tableCache = new HashMap<Path, com.telrator.server.repository.Table>();
				tableCache.put(p, t);
			}
		}
		return t;
	}

//--------------------------------------------------------------------------
// Get the specified repository table
//--------------------------------------------------------------------------
	public com.telrator.server.repository.Table getRepositoryTable(Path p, int tableSecurity, int line, int col) {
		// Bypasses tableCache so the security check in the repository lookup runs on every call.
		// The result is not cached either.
		com.telrator.server.repository.Table t = null;
		// TODO verify no caching required
		return (com.telrator.server.repository.Table) repoConn.getResource(
				p, (short) 2, false, tableSecurity, line, col);
	}

	//--------------------------------------------------------------------------
	// Checks the repository cache and returns a column metadata object
	//--------------------------------------------------------------------------
	private Map<Path, com.telrator.server.repository.Column> columnCache;

	public com.telrator.server.repository.Column getRepositoryColumn(
			String[] tableArray, String column) {
		Path p = new Path(Path.ROOT, tableArray);
		// The cache key is the table path extended by the column name exactly as given, so names
		// differing only in case are separate entries.
		Path p2 = new Path(p, column);
		com.telrator.server.repository.Column c = null;
		if (columnCache != null) {
			c = columnCache.get(p2);
		}
		if (c == null) {
			com.telrator.server.repository.Table t = getRepositoryTable(p);
			if (t != null) {
				c = (com.telrator.server.repository.Column) t.getChild(column, (short) 5, false);
			}
			if (c != null) {
				if (columnCache == null)
					columnCache = new HashMap<Path, com.telrator.server.repository.Column>();
				columnCache.put(p2, c);
			}
		}
		return c;
	}

	//--------------------------------------------------------------------------
	// Checks the repository cache and returns a procedure metadata object
	//--------------------------------------------------------------------------
	private Map<Path, Procedure> procedureCache;

	public Procedure getRepositoryProcedure(String[] array) {
		Path p = new Path(Path.ROOT, array);
		return getRepositoryProcedure(p);
	}

	public Procedure getRepositoryProcedure(Path p) {
		Procedure proc = null;
		if (procedureCache != null)
			proc = procedureCache.get(p);
		if (proc == null) {
			proc = (Procedure) repoConn.getResource(p,
					(short) 3, false);
			if (proc != null) {
				if (procedureCache == null)
					procedureCache = new HashMap<Path, Procedure>();
				procedureCache.put(p, proc);
			}
		}
		return proc;
	}

	//--------------------------------------------------------------------------
	// Returns true if the named parameter has an output direction
	//--------------------------------------------------------------------------
	protected boolean isParmeterDirectionAnyOut(String[] array, String parameter) {
		Procedure proc = getRepositoryProcedure(array);
		if (proc == null)
			return false;

		RecordDataType procType = proc.getSignatureDataType();
		RecordElement e = procType.getElement(parameter, false);
		// Uses the output-direction mask, so both inout and output parameters count.
		return (e == null) ? false : (e.getDirection() & 0xe) > 0;
	}

	//--------------------------------------------------------------------------
	// Returns true if parameter found for given procedure
	//--------------------------------------------------------------------------
	protected boolean parameterExists(Procedure proc, String parameter) {
		if (proc != null) {
			RecordDataType procType = proc.getSignatureDataType();
			return (procType.getElement(parameter, false) != null);
		}
		return false;
	}

	//--------------------------------------------------------------------------
	// Get procedure parameters
	//--------------------------------------------------------------------------
	public Parameter[] getParameters(String[] array) {
		Procedure proc = getRepositoryProcedure(array);
		// Returns null, not an empty array, when the procedure does not resolve.
		if (proc == null) return null;

		int number = proc.getNumParameters();
		Parameter[] out = new Parameter[number];
		for (int j = 0; j < number; j++) {
			out[j] = proc.getParameter(j);
		}

		return out;
	}

	//--------------------------------------------------------------------------
	// Get Repository Link -> Metadata Link
	//--------------------------------------------------------------------------
	private Map<Path, Link> linkCache;

	public Link getRepositoryLink(Path p) {
		Link l = null;
		if (linkCache != null)
			l = linkCache.get(p);
		if (l == null) {
			l = (Link) repoConn.getResource(p, (short) 9,
					false);
			if (l != null) {
				if (linkCache == null)
					linkCache = new HashMap<Path, Link>();
				linkCache.put(p, l);
			}
		}
		return l;
	}

	//--------------------------------------------------------------------------
	// Returns the link at the path, or the table if there is no link
	//--------------------------------------------------------------------------
	public Metadata getRepositoryTableLink(String[] array) {
		Path p = new Path(Path.ROOT, array);
		// A link at the path is preferred, and the table is the fallback.
		Metadata m = getRepositoryLink(p);
		if (m == null)
			m = getRepositoryTable(array);
		return m;
	}

	//--------------------------------------------------------------------------
	// Get the Data Source Information
	//--------------------------------------------------------------------------
	private Map<Integer, DataSource> sourceCache;
	public DataSource getCachedDataSource(int datasourceId) {
		Integer dsId = new Integer(datasourceId);
		DataSource ds = null;
		if (sourceCache != null) {
			ds = sourceCache.get(dsId);
		}
		if (ds == null) {
			try {
				// The transaction's data source takes precedence over the DataSourceManager. A
				// resolver built without a transaction context always goes straight to the
				// manager.
				if (tcontext != null)
					ds = tcontext.getDataSource(datasourceId);
				if (ds == null)
					ds = DataSourceManager.Provider.getInstance()
							.getDataSource(datasourceId, repoConn);
			} catch (DataSourceException ex) {
				// DataSourceException is rethrown unchecked so callers without a throws clause can
				// still use this method.
				throw new CompositeRuntimeException(ex);
			}
			// A null result is not cached, so an unknown id is retried on every call.
			if (ds != null) {
				if (sourceCache == null) {
					sourceCache = new HashMap<Integer, DataSource>();
				}
				sourceCache.put(dsId, ds);
			}
		}
		return ds;
	}

	//--------------------------------------------------------------------------
	// Get first non-IN Parameter from a Procedure
	//--------------------------------------------------------------------------
	public Parameter getNonInParameter(Procedure proc) {

		if (proc == null)
			return null;

		int number = proc.getNumParameters();
		for (int j = 0; j < number; j++) {
			Parameter p = proc.getParameter(j);
			// Any direction other than exactly 1 counts, so the first inout or output parameter is
			// returned. This returns null when the procedure is null or every parameter is input
			// only.
			if (p.getDirection() != 1) {
				return p;
			}
		}
		return null;
	}

	//--------------------------------------------------------------------------
	// Returns - true if the table names are equal
	//--------------------------------------------------------------------------
	// TODO - results should be cached
	public boolean isTablesEqual(String table, String[] tablePath) {

		com.telrator.server.repository.Table t = getRepositoryTable(tablePath);
		if (t == null)
			return false;

		// Looks for a sibling of the same type under the table's parent, and it is equal only if
		// that sibling is this same table.
		Metadata meta = t.getParent().getChild(table, t.getType(), false);
		if (meta == null) return false;
		return (meta.getId() == t.getId()) ? true : false;
	}

	//--------------------------------------------------------------------------
	// Returns - true if the table names are equal
	//--------------------------------------------------------------------------
	// TODO - results should be cached
	public boolean isTablesEqual(String catalog, String schema, String table, String[] tablePath) {

		com.telrator.server.repository.Table t = getRepositoryTable(tablePath);
		if (t == null)
			return false;

		String[] array = new String[tablePath.length];
		System.arraycopy(tablePath, 0, array, 0, tablePath.length);
		// Later elements are substituted from the end. For example, path [A, B, C, T] with schema
		// S and table X becomes [A, B, S, X], and adding catalog K makes it [A, K, S, X]. A
		// catalog needs at least three elements and a schema at least two.
		array[array.length - 1] = table;
		if (schema != null && !schema.equals(""))
			array[array.length - 2] = schema;
		if (catalog != null && !catalog.equals(""))
			array[array.length - 3] = catalog;

		Metadata meta2 = getRepositoryTable(array);
		if (meta2 == null) {
			return false;
		}
		return (meta2.getId() == t.getId()) ? true : false;
	}

	//--------------------------------------------------------------------------
	// Returns - true if the procedure names are equal
	//--------------------------------------------------------------------------
	// TODO - results should be cached
	public boolean isProceduresEqual(String catalog, String schema, String procedureName, String[] procedurePath) {

		Procedure p = getRepositoryProcedure(procedurePath);
		if (p == null)
			return false;

		String[] array = new String[procedurePath.length];
		System.arraycopy(procedurePath, 0, array, 0, procedurePath.length);
		// The same substitution from the end as isTablesEqual, applied to a procedure path.
		array[array.length - 1] = procedureName;
		if (schema != null && !schema.equals(""))
			array[array.length - 2] = schema;
		if (catalog != null && !catalog.equals(""))
			array[array.length - 3] = catalog;

		Metadata meta2 = getRepositoryProcedure(array);
		if (meta2 == null) {
			return false;
		}
		return (meta2.getId() == p.getId()) ? true : false;
	}

	//--------------------------------------------------------------------------
	// Check if cursor or table functions can be in table expression.
	// Returns 2 for scalar outputs only, 1 for exactly one cursor, else -1
	//--------------------------------------------------------------------------
	public int isAllowedInTableExpression(DataType[] dtArray) {
		int numscalars = 0;
		int numcursors = 0;
		for (int k = 0; k < dtArray.length; k++) {
			DataType dt = dtArray[k];

			if (dt == null) // error if parameter unresolved
				return -1;

			if (dt.getBaseType() == 4097) { // cursor
				RecordDataType rdt = (RecordDataType) dt;
				int size = rdt.getNumElements();
				if (size == 0) // error if cursor contains no elements
					return -1;

				Set set = new HashSet();
				RecordElement[] array = rdt.getElements();

				for (int j = 0; j < size; j++) {
					// Names are lowercased before being added, so a duplicate shows up as a set
					// that did not grow. For example, elements "Id" and "ID" both become "id", the
					// size stays 1 on the second add, and the method returns -1.
					int curr = set.size();
					set.add(array[j].getName().toLowerCase());
					if (curr == set.size())
						return -1; // error if cursor contains duplicate elements
				}
				numcursors++;
			} else if ((dt.getBaseType() & 0x100) > 0) { // reference to simple
				// scalar parameter
				numscalars++;
			}
		}

		// Returns 2 when there are only scalar outputs, 1 for exactly one cursor and no scalars,
		// else -1. Types that are neither a cursor nor marked scalar are not counted. For example,
		// two scalars give 2, one cursor plus one scalar gives -1, and an empty array gives -1.
		return (numscalars > 0 && numcursors == 0) ? 2 : (numscalars == 0 && numcursors == 1) ? 1 : -1;
	}

	// Returns 0 for a table, -1 for anything other than a procedure, and for a
	// procedure the result of checking the data types of its output parameters.

	public int isAllowedInTableExpression(Metadata m)
	{

		// A table returns 0, which visitProcedure treats as allowed but sets neither the
		// scalar-output flag nor the cursor flag.
		if (m.getType() == 2) {
			return 0;
		}

		if (m.getType() != 3) {
			return -1;
		}

		Procedure proc = (Procedure)m;

		int numscalars = 0;
		int numcursors = 0;

        List dtList = new ArrayList();

		for (int i = 0; i < proc.getNumParameters(); i++) {
            Parameter p = proc.getParameter(i);

            // Only output-direction parameters are passed on, so input parameters never affect
            // whether the procedure can appear in a FROM clause.
            if ((p.getDirection() & 0xe) != 0) { // output parameter
                DataType dt = p.getDataType();
                if (dt == null) { // error if parameter unresolved
                    return -1;
                }
                dtList.add(dt);
             }
        }
        DataType [] dtArray = new DataType[dtList.size()];
        dtList.toArray(dtArray);
        
        return isAllowedInTableExpression(dtArray);
	}

	@Override
	FunctionDef getFunctionDefinition(String name, DataType[] array, ParsedObject po) throws FunctionException {
		FunctionDef f = FunctionEngine.getInstance().find(name, array);

        // On a writable connection, a custom function must still exist and not be deleted in the
        // repository. Read-only connections skip this check.
        if (!repoConn.isReadOnly() && f.getCatagory().equals("Custom")) { // TODO WS packaged objects have to be first class citizens...
        	// a custom function must still exist in the repository
        	int id = ((FunctionDefImpl)f).getCustomIdentifier();
    		Resource resource = repoConn.getResource(id);

    		if (resource == null || resource.isDeleted()) {
    	        Object[] objects = { name, po.getParsedLineNumber(), po.getParsedColumnNumber() } ;
        		throw new ParserRuntimeException(2909501, objects);

    		}
        }

		return f;
    }

	@Override
	public List getDatabaseCachedViewMapping(Table table) throws CompositeException {

		// returns the cache target table followed by its column name, data type and id mappings
		Metadata original = getRepositoryTable(table.getSlashedName());
		Path p = null;
		String targetTable = CacheApi.getStorageTarget(original);
		try{
			p = new Path(targetTable);
		}catch(Throwable e){
	        Object[] objects = {targetTable, original.getPath().toString(), Integer.toString(table.getParsedLineNumber()),  Integer.toString(table.getParsedColumnNumber())};

			throw new ParserException(2920240, objects);
		}
		Metadata target = getRepositoryTable(p);
		
		if(target == null){
		        Object[] objects = {p.toString(), original.getPath().toString(), Integer.toString(table.getParsedLineNumber()),  Integer.toString(table.getParsedColumnNumber())};

				throw new ParserException(2920241, objects);
		}
		
		// The order is fixed: target table, then the column name map, the data type map and the id
		// map. Callers read these entries by position.
		List list = new ArrayList(3);
		
		list.add(target);
		Map nameMap = CacheApi.getColumnNameMapping(original, target);
		Map  datatypeMap = CacheApi.getColumnTypeMapping(original, target);
		Map  idMap = CacheApi.getColumnIdMapping(original);
		
		list.add(nameMap);
		list.add(datatypeMap);
		list.add(idMap);
		
		
		return list;
	}

	public TransactionContext getTransactionContext() {
		return tcontext;
	}
	
	@Override
	public boolean isInOTPSMode(String[] cachedResource ) {
		return CacheApi.isInOTPSMode(getRepositoryTable(cachedResource));
	}
	
}
