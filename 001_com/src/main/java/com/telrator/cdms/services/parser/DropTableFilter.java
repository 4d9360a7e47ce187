/*
 * Binds a DROP TABLE statement to the table and data source it targets, then continues the chain;
 * a resolver that is not a ResolverFullyQualified is rejected with the statement position. For
 * internal DDL, the table is resolved through the resolver, with the container's data source.
 * Otherwise the virtual table named in the statement is looked up as a link below the container's
 * virtual data source, and its target must lie in the DDL data source given by the
 * ddlContainerPath attribute. The Table is then rewritten in place to name the physical table
 * under the DDL container's catalog and schema. Repository authorization failures become a "Table
 * deletion not allowed." CompositeException.
 */
package com.telrator.cdms.services.parser;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.common.CompositeException;
import com.telrator.common.Pair;
import com.telrator.common.repository.Path;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.RepositoryAuthException;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.primitives.MetadataPrimitives;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop Table CommandFilter
 */
public class DropTableFilter implements CommandFilter{

	public void doFilter(Command c, Resolver r, CommandChain chain)
			throws CompositeException {
		if(! (r instanceof ResolverFullyQualified)){
			Object[] objects = {new Integer(c.getParsedLineNumber()),
					new Integer(c.getParsedColumnNumber())};
			throw new ParserRuntimeException(2920290, objects);
		}
		
		DropTable drop = (DropTable)c;
		determineDataSourceBindings(drop, (ResolverFullyQualified)r, chain);
			
		chain.doFilter(c);
	}
	
	
	/**
	 * Fills in the statement's DataSource, data source id and table metadata id. In the external
	 * case it also rewrites the Table's name parts and sets its link id, metadata id, data source
	 * and user id, plus the statement's virtual container path.
	 */
	private static void determineDataSourceBindings(DropTable statement,  ResolverFullyQualified resolver, CommandChain chain) 
			throws CompositeException{
		Table t = statement.getTable();
		//Internal dropTable
		if(DdlStatement.isInternalDDL(statement)){
			// Internal DDL takes both the id and the DataSource object from the container's own
			// data source.
			statement.setDatasourceMetadataId(resolver.getContainer().getDatasourceId());
			DataSource ds = resolver.getCachedDataSource(statement.getDatasourceMetadataId());
			statement.setDatasourceMetaData(ds);
			try{
				resolver.resolveTable(statement.getTable());
			}catch (ParserException pe){
				// Error 2906435 from resolveTable sends the statement down the chain with only the
				// data source bound and returns. Other parser errors propagate.
				if(pe.getErrorCode() == 2906435){
					chain.doFilter(statement);
					return;
				}
				else
					throw pe;
			}
			RepositoryConnection repoConn = resolver.getRepository();
	        // The resolved metadata id must name a resource of subtype -120 with a nonzero data
	        // source id, and the container's data source must exist and be physical. Each failure
	        // throws an IllegalArgumentException.
	        Resource resource = repoConn.getResource(statement.getTable().getMetadataId());
        	if (resource == null) {
        		throw new IllegalArgumentException("Unable to find table " + statement.getTable());
        	}
        	if (resource.getSubType() != -120) {
        		throw new IllegalArgumentException();
        	}
        	if (resource.getDatasourceId() == 0) {
        		throw new IllegalArgumentException();
        	}
        	repoConn.getResource(resource.getId(), 2);
        	if (ds == null) {
        		throw new IllegalArgumentException();
        	}
        	if (!ds.isPhysical()) {
        		throw new IllegalArgumentException();
        	}
        	// The data source id recorded here comes from the table resource, while the DataSource
        	// object is the one looked up from the container.
        	statement.setDatasourceMetaData(ds);
    		statement.setDatasourceMetadataId(resource.getDatasourceId());
    		statement.setTableMetadataId(resource.getId());
			
		}
		//External dropTable
	    else 
		{
	    	// Captured before the Table is rewritten, so error messages quote the name as the
	    	// statement wrote it.
	    	String qualifiedTableName = t.getQualifiedName();
	    	RepositoryConnection repositoryConnection = resolver.getRepository();
	    	// need to use the data source associated with the container first
	    	DataSource virtualDataSource =  resolver.getCachedDataSource(resolver.getContainer().getDatasourceId());
	    	
			// get handle to created virtual component tree (VCT)
	    	Container virtualDataSourceContainer =  virtualDataSource.getMetadata();
	    	// virtualContainer starts at the virtual data source root. It steps down into the
	    	// catalog and then the schema named in the statement, so the table lookup is narrowed
	    	// accordingly.
	    	Container virtualContainer =  virtualDataSourceContainer;
			
		    // get handle to DDL data source and physical container

	    	String ddlContainerPath = (String) virtualDataSourceContainer.getAttribute("ddlContainerPath");
			
			// With no ddlContainerPath attribute on the virtual data source container, there is no
			// DDL target to drop from.
			if (ddlContainerPath == null) {
				throw new CompositeException("DDL support has not been configured.", null);
			}

			Pair<Container, List<String[]>> pair = null;
			try {
				// Yields the DDL container and its path split into parts. Index 0 holds the data
				// source parts, index 1 the catalog and index 2 the schema, and either of the last
				// two may be null.
				pair = MetadataPrimitives.parseRelationalDataSourceContainer(resolver.repoConn, ddlContainerPath, 2);
			} catch (RepositoryAuthException e) {
				throw new CompositeException("Table deletion not allowed.", null);
			}

			// Validate DDL container - check if it is a leaf container
			DataSource dataSource = null;
			// The DDL container's data source must be cached, and the path must end at a leaf
			// container. That data source becomes the statement's binding.
			if ((dataSource = resolver.getCachedDataSource(pair.getLeft().getDatasourceId())) == null) {
				throw new CompositeException("DDL data source "
						+ pair.getLeft().getPath() + " not found.", null);
			}
			if (!MetadataPrimitives.isLeafContainer(dataSource, pair.getRight(), resolver.tcontext)) {
				throw new CompositeException("Invalid container path: Container "
						+ ddlContainerPath + " must be a leaf container.", null);
			}
	    	statement.setDatasourceMetaData(dataSource);
			statement.setDatasourceMetadataId(dataSource.getId());
			
			// look up the table in the created virtual table container to get virtual table and
			// physical table Resources (used later)

			List<String[]> ddlContainerPathParts = pair.getRight();
			// Collects the physical table's full name: the data source parts, then the DDL catalog
			// and schema when present, then the table name. Example: data source parts [ds],
			// catalog c, schema s and physical table T give [ds, c, s, T].
			List<String> slashedName = new ArrayList<String>();

			// first do datasource/container
			for(String part: ddlContainerPathParts.get(0))
			{
				slashedName.add(part);
			}
			// handle catalog subcomponent of container path
			if(t.hasCatalogString())
			{
				// try to resolve
				try
				{
					// The statement's catalog is looked up as a child of the virtual data source.
					// A null result is reported as a missing catalog.
					virtualContainer = (Container) repositoryConnection.getResource(new Path(virtualContainer.getPath(),t.getCatalog()), (short) 1, false, 2, -1, -1);
				}catch (RepositoryAuthException e) {
					throw new CompositeException("Table deletion not allowed.", null);
				}
				if(virtualContainer == null)
				{
					throw new CompositeException("Catalog " + t.getCatalog() + " not found.", null);
				}
			}
			// set first part (catalog) of DDL target table
			String ddlContainerCatalogName = (ddlContainerPathParts.get(1) == null ? null : ddlContainerPathParts.get(1)[0]);
			// The statement's catalog is replaced by the DDL container's catalog, or null when it
			// has none, so the Table names the physical location.
			t.setCatalog(ddlContainerCatalogName);
			t.setResolvedCatalog(ddlContainerCatalogName);
			if(ddlContainerCatalogName != null)
				slashedName.add(ddlContainerCatalogName);  
			// handle schema subcomponent of container path
			if(t.hasSchemaString())
			{
				// try to resolve
				try {
					// The schema is looked up under virtualContainer, which is already the catalog
					// if one was named.
					virtualContainer = (Container) repositoryConnection.getResource(new Path(virtualContainer.getPath(), t.getSchema()), (short) 1, false, 2, -1, -1);
				} catch (RepositoryAuthException e) {
					throw new CompositeException("Table deletion not allowed.", null);
				}
				if(virtualContainer == null) {
					throw new CompositeException("Schema " + t.getSchema() + " not found.", null);
				}
			}
			// set second part (schema) of DDL target table
			String ddlContainerSchemaName = (ddlContainerPathParts.get(2) == null ? null : ddlContainerPathParts.get(2)[0]);
			// The schema is replaced by the DDL container's schema in the same way, and is null
			// when the path has none.
			t.setSchema(ddlContainerSchemaName);
			t.setResolvedSchema(ddlContainerSchemaName);
			if(ddlContainerSchemaName != null)
				slashedName.add(ddlContainerSchemaName);  
			// try to resolve
			Link virtualTable = null;
			try {
				// The table name must resolve to a Link under the narrowed virtual container. The
				// link's target is taken as the physical table.
				virtualTable = (Link) repositoryConnection.getResource(new Path(virtualContainer.getPath(), t.getName()), (short) 9, 2);
			} catch (RepositoryAuthException e) {
				throw new CompositeException("Table deletion not allowed.", null);
			}
			if(virtualTable == null) {
				throw new CompositeException("Virtual table " + qualifiedTableName + " not found.", null);
			}
			
			t.setLinkId(virtualTable.getId());
			
			// get physical table metadata
			Resource physicalTable = virtualTable.getTarget();
			if(physicalTable == null) {
				throw new CompositeException("Physical table for " + qualifiedTableName + " not found.", null);
			}
			
			// ensure that target is a table in the same data source as specified by the virtual container
			Resource physicalTableDataSource = MetadataPrimitives.getParentRelationalDataSource(physicalTable, null);
			// A target outside the DDL data source is refused as a view. A null parent data source
			// counts the same.
			if (physicalTableDataSource == null || physicalTableDataSource.getId() != dataSource.getId()) {
				throw new CompositeException("Cannot delete " + qualifiedTableName + " as it is a view.", null);
			}
			
			try {
				// The physical table is fetched again by its path. This can raise
				// RepositoryAuthException, which is reported as a refused deletion.
				physicalTable = repositoryConnection.getResource(physicalTable.getPath(), (short) 2, 2);
			} catch (RepositoryAuthException e) {
				throw new CompositeException("Table deletion not allowed.", null);
			}
			if (physicalTable == null) {
				throw new CompositeException("Physical table for " + qualifiedTableName + " not found.", null);
			}
			
			// From here the Table carries the physical name, so the physical name, not the virtual
			// one, ends slashedName.
			t.setName(physicalTable.getName());
			t.setResolvedName(physicalTable.getName());
			slashedName.add(t.getName());  
			t.setSlashedName(slashedName.toArray(new String[slashedName.size()]));
			//add table metadataId and cache the related resource metadata
			t.setMetadataId(physicalTable.getId());
			statement.setTableMetadataId(physicalTable.getId());
			t.setDatasourceMetaDataId(physicalTable.getDatasourceId());
			if (physicalTable.getDatasourceId() != 0) {
				DataSource dst = resolver.getCachedDataSource(physicalTable.getDatasourceId());
				t.setDatasourceMetaData(dst);
			}
			t.setUID(physicalTable.getUserId());
			// Records the narrowed virtual container path, at the catalog or schema level when
			// those were named.
			statement.setVirtualContainer(virtualContainer.getPath());
		}
	}
}
