/*
 * Builds the metadata tree of a relational data source one level per call: introspectNode branches
 * on a node's subtype and calls abstract fetch methods that adapter subclasses implement, while
 * boolean flags in metaInfo choose which levels are walked or skipped. A full pass runs the
 * superclass introspection and then the foreign-key step. Reintrospection puts the caller's report
 * handler in the shared report field, passes the metadata root to introspectAllDescendents, and
 * then runs the same foreign-key step. A failure on one node is logged and recorded against that
 * node instead of ending the walk. The introspectDefault helpers give adapters without real
 * catalogs or schemas one blank-named container.
 */
package com.telrator.cdms.datasource;

import com.telrator.cdms.datasource.util.report.ReintrospectReportHandler;
import com.telrator.cdms.datasource.util.report.RelationalReportHandler;
import com.telrator.cdms.datasource.util.report.ReportHandler;
import com.telrator.common.logging.Logger;
import com.telrator.server.repository.Catalog;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.Relational;
import com.telrator.server.repository.Schema;
import com.telrator.server.repository.Table;

import java.util.List;
import java.util.Map;

public abstract class RelationalIntrospector extends AbstractLightIntrospector {

	private static Logger   logger      = Logger.getLogger(RelationalIntrospector.class.getName());
	/**
	 * Receives the full throwable of each node failure through getFailureLogMessage, whereas
	 * logger only writes debug output.
	 */
	private static Logger   taskLogger  = Logger.getLogger("task."+RelationalIntrospector.class.getName());

	public RelationalIntrospector(DataSource datasource, int st) throws DataSourceException {
		super(datasource, st);
	}
	
	/*
	 * Default introspection for relational adapters
	 */
	public Container introspectDataSource() throws DataSourceException {
		Container repository = super.introspectDataSource();
		// Foreign keys are fetched only after the superclass pass has built the tree, and a cancel
		// during them does not discard that tree.
		try {
			introspectExtraNodes();
		} 
		catch (InterruptedException ie ) { ; } // return what you have
		return (repository);
	}
	
	/*
	 * Relational introspector does not support regex-selected introspection
	 */
	public Container introspectDataSource(Map[] nodes) throws DataSourceException {
		// Fails for every argument, including null, with a DataSourceException coded -1.
		throw new DataSourceException( -1 );
	}

	@Override
	public ReportHandler getIntrospectReportHandler() throws DataSourceException {
		// Built once and kept in report: state 4098 selects RelationalReportHandler and any other
		// state ReintrospectReportHandler, while a handler already installed by
		// reintrospectDataSource is returned as is.
		if ( report == null ) {
			if ( state == 4098 ) {
				report = new RelationalReportHandler();
			} else {
				report = new ReintrospectReportHandler();
			}
		}
		return report;
	}

	@Override
	public String getIntrospectReport() {
		// A failure to generate is only debug-logged and yields an empty string, so an empty
		// result does not prove the report was empty.
		try {
			return report.generateReport();
		} catch (DataSourceException e) { 
			if ( logger.isDebug() ) logger.debug("Unable to generate introspection report:", e);
		}
		return( "" );
	}

	/**
	 * Unlike introspectDataSource, a cancel here propagates as InterruptedException, and
	 * assertNotCancel between the two steps lets a cancel stop the pass before foreign keys are
	 * fetched.
	 */
	public Container reintrospectDataSource(ReportHandler reportObj) throws DataSourceException, InterruptedException  {
		// Set first so getIntrospectReportHandler returns the caller's handler for the rest of
		// this pass instead of building one.
		this.report = reportObj;
		introspectAllDescendents( ds.getMetadata() );
		assertNotCancel();
		introspectExtraNodes();
		return( ds.getMetadata() );
	}

	protected Metadata[] introspectNode(Metadata meta) throws DataSourceException {
		// Already-loaded children are reused only in state 4098 (see isChildrenReady); otherwise
		// the level is fetched again.
		if ( isChildrenReady(meta) ) {
			return meta.getChildrenAsArray();
		}
		Metadata[] children = null;
		// An InterruptedException anywhere below returns an empty array; any other throwable is
		// logged, recorded against meta through logFailedMetaData and not rethrown.
		try {
			/*
			 * Lazy-evaluation will only fetch one level at a time
			 */
			int parentType = getNodeType(meta);
			// Example: a node of subtype -102 with include_table and include_procedure both true
			// gets its tables and procedures merged into one array; with neither flag set,
			// children stays null and null is returned.
			if ( parentType == -100 ) {
				 children = introspectRelational();
			} else if ( parentType == -101 ) {
				children = introspectSchemas(meta);
			} else if (parentType == -102) {
				if (metaInfo.getBoolean("introspect.relational.include_table") && 
						metaInfo.getBoolean("introspect.relational.include_procedure")) {
					Metadata[] tables = introspectTables(meta);
					Metadata[] procedures = introspectProcedures(meta);
					children = mergeMetadataList(tables, procedures);
				} else if (metaInfo.getBoolean("introspect.relational.include_table")) {
					children = introspectTables(meta);
				} else if (metaInfo.getBoolean("introspect.relational.include_procedure")) {
					children = introspectProcedures(meta);
				}
			} else if ( parentType == -120) {
				// The returned array is built from the kind-5 children right after columns load,
				// before indexes and primary keys are fetched; a table that is deleted at that
				// point gets no children array and no index or key lookup.
				introspectColumns((Table)meta);
				if ( !meta.isDeleted() ) {
					List columns = meta.getChildren((short) 5);
					children = (Metadata[]) columns.toArray(new Metadata[columns.size()]);
					
					if ( metaInfo.getBoolean("introspect.relational.include_table.indexes") ) {
						introspectIndexes((Table)meta);
					}
					if ( metaInfo.getBoolean("introspect.relational.include_table.primary_keys") ) {
						introspectPrimaryKeys((Table)meta);
					}
				}
			} else if ( parentType == -110) {
				introspectParameters((Procedure)meta);
				if ( !meta.isDeleted() ) {
					List params = meta.getChildren((short) 7);
					children = (Metadata[]) params.toArray(new Metadata[params.size()]);
				}
			} 
			// Reached only when the level loaded without a throwable, so a failed node keeps its
			// patternChanged attribute.
			clearAttribute( meta, "patternChanged");
			return( children );
		} catch ( InterruptedException ie ) {
			// Introspection was cancelled 
			return new Metadata[0];
		} catch (Throwable e) {
			if ( logger.isDebug() ) logger.debug("Failed to introspect children for '" + getMetaDataPath(meta) + "':", e);
			logFailedMetaData( meta, "Children introspection failed: " + getFailureLogMessage(e) );
			// Return empty array only if there were no children because an exception occurred
			// otherwise, we may be partially processed
			if ( children == null ) {
				// Nothing was built before the failure: nodes of type 2 or 3 get an empty array
				// and others keep their existing children, while a partial array built before the
				// failure falls through to the final return.
				if ( meta.getType() != 2 && meta.getType() != 3 ) {
					return meta.getChildrenAsArray();
				}
				return new Metadata[0];
			}
		}
		return children;
	}

	/**
	 * Failures to clear are only debug-logged so an exception here does not abort a node's
	 * introspection.
	 */
	private void clearAttribute(Metadata meta, String attribute) {
		try {
			meta.clearAttribute(attribute);
		} catch (Exception  ioe) {
			if ( logger.isDebug() ) logger.debug("Failed to clear attribute '" + attribute + "' for '" + getMetaDataPath(meta) + "':", ioe);
		}
	}

	protected void introspectExtraNodes() throws DataSourceException, InterruptedException {
		if ( metaInfo != null ) { 
			if (metaInfo.getBoolean("introspect.relational.include_table.foreign_keys") ) {
				introspectAllForeignKeys();
			}
		}
	}
	
	/**
	 * Subclasses that support foreign keys override this; the base class fetches nothing.
	 */
	protected void introspectAllForeignKeys() throws DataSourceException, InterruptedException {
		; /* default NO-OP */
	}
	
	/**
	 * Each call logs the full throwable to taskLogger. The message is the class name when
	 * getMessage is null; otherwise it is the message plus the deepest cause's message if there is
	 * one, e.g. message x with a cause whose message is y gives x, a newline, then Cause by: y.
	 */
	protected String getFailureLogMessage(Throwable e) {
		taskLogger.log( "Failure during introspection", e); 
		String errMsg = e.getClass().getName();
		if ( e.getMessage()!=null ) { 
			String rootCause = getRootCauseMessage(e);
			errMsg = rootCause==null ? e.getMessage() : e.getMessage() +"\n      Cause by: "+rootCause;
		}
		return errMsg;
	}
	
	/**
	 * Follows getCause to the end of the chain and returns the last link's message, or null when
	 * there is no cause or that link has no message.
	 */
	protected String getRootCauseMessage(Throwable e) {
		String rootCause = null; 
		Throwable cause = e;
		while ((cause = cause.getCause())!=null) {
			rootCause = cause.getMessage();
		}
		return rootCause;
	}

	/**
	 * True only in state 4098 with a non-null, non-empty child list, so an empty list makes
	 * introspectNode fetch again.
	 */
	protected boolean isChildrenReady(Metadata meta) {
		return (state == 4098) && (meta.getChildren() != null) && (meta.getChildren().size()>0);
	}

	/**
	 * Flags are checked in the order include_catalog, include_schema, then tables and procedures
	 * directly under the root; the first match wins and no match returns null. When both tables
	 * and procedures are wanted, the result is the root's whole child list rather than a merge of
	 * two arrays.
	 */
	protected Metadata[] introspectRelational() throws DataSourceException, InterruptedException {
		Metadata[] children = null;
		/*
		 * Skip folders based on introspection config
		 */
		if ( logger.isDebug() ) logger.debug("Introspecting relational...");
		if (metaInfo.getBoolean("introspect.relational.include_catalog")) {
			children = introspectRelationalCatalogs();
		} else if (metaInfo.getBoolean("introspect.relational.include_schema")) {
			children = introspectRelationalSchemas();		
		} else if (metaInfo.getBoolean("introspect.relational.include_table") && 
				metaInfo.getBoolean("introspect.relational.include_procedure")) {
			introspectTables(ds.getMetadata());
			introspectProcedures(ds.getMetadata());
			children = ds.getMetadata().getChildrenAsArray();
		} else if (metaInfo.getBoolean("introspect.relational.include_table")) {
			children = introspectTables(ds.getMetadata());
		} else if (metaInfo.getBoolean("introspect.relational.include_procedure")) {
			children = introspectProcedures(ds.getMetadata());
		}
		return children;
	}
	
	/**
	 * Falls back from catalogs to schemas to tables and procedures attached directly to the root;
	 * in that last case the result is every child of the root, not the arrays the fetch calls
	 * return.
	 */
	protected Metadata[] introspectRelationalCatalogs() throws DataSourceException, InterruptedException {
		Metadata[] children = introspectCatalogs(ds.getMetadata());
		if (null == children || 0 == children.length) {
			children = introspectSchemas(ds.getMetadata());
			if (null == children || 0 == children.length) {
				if (metaInfo.getBoolean("introspect.relational.include_table")) {
					children = introspectTables(ds.getMetadata());
				}
				if (metaInfo.getBoolean("introspect.relational.include_procedure")) {	
					children = introspectProcedures(ds.getMetadata());
				}
				children = ds.getMetadata().getChildrenAsArray();
			}
		}
		return children;
	}
	
	protected Metadata[] introspectRelationalSchemas() throws DataSourceException, InterruptedException {
		Metadata[] children = introspectSchemas(ds.getMetadata());
		if (null == children || 0 == children.length) {
			if (metaInfo.getBoolean("introspect.relational.include_table")) {
				introspectTables(ds.getMetadata());
			}
			if (metaInfo.getBoolean("introspect.relational.include_procedure")) {	
				introspectProcedures(ds.getMetadata());
			}
			children = ds.getMetadata().getChildrenAsArray();
		}
		return children;
	}
	
	protected abstract Metadata[] introspectCatalogs(Metadata parent) throws DataSourceException, InterruptedException;
	
	/**
	 * Gives a Relational parent one blank-named catalog, reusing an existing one so repeated calls
	 * add no duplicate; any other parent type throws.
	 */
	protected Metadata[] introspectDefaultCatalogs(Metadata parent) throws DataSourceException, InterruptedException {
		assertNotCancel();
		if (!(parent instanceof Relational)) {
			throw new DataSourceException(CODE_INTROSPECT_WRONG_PARENT_EXCEPTION,
					new Object[] {"introspectCatalogs()", parent.getClass().getName()} );
		}
		if ( logger.isDebug() ) logger.debug("Introspecting catalogs...");
		Relational relational = (Relational)parent;
		Catalog catalog = relational.getCatalog("");  // Look for the default catalog
		if (catalog == null) {
			if ( logger.isDebug() ) logger.debug("In datasource '" + ds.getName() +
					                                "' found catalog " +
					                                "''");
			catalog = relational.createCatalog("");
		}
		return new Catalog[]{catalog};
	}

	protected abstract Metadata[] introspectSchemas(Metadata parent) throws DataSourceException, InterruptedException;

	/**
	 * Parents of subtype -100 are read as Relational and -101 as Catalog, and any other subtype
	 * throws; under either, an existing blank-named schema is reused or one is created, so the
	 * result holds exactly one schema.
	 */
	protected Metadata[] introspectDefaultSchemas(Metadata parent) throws DataSourceException, InterruptedException {
		assertNotCancel();
		String dsName = ds.getName();
		short parentType = parent.getSubType();

		if ( parentType != -100 && parentType != -101 ) {
			throw new DataSourceException(CODE_INTROSPECT_WRONG_PARENT_EXCEPTION,
					new Object[] {"introspectSchemas()", parent.getClass().getName()} );
		}

		com.telrator.server.repository.Schema schema = null;
		if (parentType == -100) {
			if ( logger.isDebug() ) logger.debug("Introspecting schema(s) for datasource '" + dsName + "'...");
			Relational relational = (Relational)parent;
			schema = relational.getSchema("");
			if ( schema == null ) {
				if ( logger.isDebug() ) logger.debug("Found default blank schema " +
						                         "''");
				schema = ((Relational)parent).createSchema("");
			}
		} else {
			if ( logger.isDebug() ) logger.debug("Introspecting schema(s) for catalog '" + dsName + "." + parent.getName() + "'...");
			Catalog catalog = (Catalog)parent;
			schema = catalog.getSchema("");
			if ( schema == null ) {
				if ( logger.isDebug() ) logger.debug("Found default blank schema " +
						                         "'" + parent.getName()+"'.''");
				schema = ((Catalog)parent).createSchema("");
			}			
		}
		return new Schema[]{schema};
	}

	protected abstract Metadata[] introspectTables(Metadata parent) throws DataSourceException, InterruptedException;
	protected abstract void introspectColumns(Table parent) throws DataSourceException, InterruptedException;
	protected abstract void introspectPrimaryKeys(Table parent) throws DataSourceException, InterruptedException;
	protected abstract void introspectIndexes(Table parent) throws DataSourceException, InterruptedException;

	protected abstract Metadata[] introspectProcedures(Metadata parent) throws DataSourceException, InterruptedException;
	protected abstract void introspectParameters(Procedure parent) throws DataSourceException, InterruptedException;

	protected boolean isNewIndex( Table table, String indexName ) {
		return table.getIndex(indexName)==null;
	}

	/**
	 * introspectNode branches on this value, while isNodeContainer and introspectDefaultSchemas
	 * read getSubType directly, so an override changes only introspectNode's dispatch.
	 */
	protected int getNodeType(Metadata node) {
		return node.getSubType();
	}

	/**
	 * True for exactly the five subtypes that introspectNode has a branch for.
	 */
	protected boolean isNodeContainer(Metadata node) {
		final short type = node.getSubType();
		boolean result = false;
		if ( type == -100
				|| type == -101
				|| type == -102
				|| type == -120
				|| type == -110) {
			result = true;
		}
		return result;
	}

}
