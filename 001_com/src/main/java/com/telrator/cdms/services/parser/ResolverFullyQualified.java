/*
 * Maps table and stored-procedure references in parsed SQL onto repository paths inside one
 * datasource, prefixing each resolved name with that datasource's path parts. Both constructors
 * load the datasource's metadata container once, and its path parts become the prefix for every
 * slashed name written here. When the inherited size() is above zero, each override hands the work
 * straight to ResolverImpl. Otherwise a reference found under the default prefix gets its
 * qualified name built directly, and one that is not found is searched for in the container's
 * child tree, following link chains; errors are thrown for no match, duplicate matches or links
 * that lead nowhere. The column and equality checks then compare against the resolved slashed
 * names.
 */
package com.telrator.cdms.services.parser;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.common.CompositeException;
import com.telrator.common.api.ApiConstants;
import com.telrator.common.repository.Path;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.TransactionContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolver that qualifies table and procedure references with the path
 * of a single datasource.
 */
public class ResolverFullyQualified extends ResolverImpl
{
    /**
     * Metadata of the datasource chosen in the constructor; every resolve overload walks its
     * children, and getContainer exposes it.
     */
    private Container container;

    /**
     * Path parts of the container, used as the prefix of every built name; the methods here copy
     * it into a new ArrayList before appending, so the field itself is not changed by them.
     */
    private List defaultDatasourceParts;

    /**
     * String form of the same path, kept only for getDatasourcePath.
     */
    private String datasourcePath;

    /**
     * Loads the datasource by id through getCachedDataSource and fills all three fields from its
     * metadata path; the TransactionContext constructor repeats the same steps, so both must be
     * kept in step.
     */
    public ResolverFullyQualified(RepositoryConnection repoConn, int datasourceid)
    throws CompositeException
    {
        super(repoConn);
        DataSource ds = getCachedDataSource(datasourceid);
        container = ds.getMetadata();
        defaultDatasourceParts = container.getPath().getParts();
        datasourcePath = container.getPath().toString();
    }

    /**
     * Same field setup as the RepositoryConnection constructor, differing only in what is passed
     * to the base class.
     */
    public ResolverFullyQualified(TransactionContext tcontext, int datasourceid)
    throws CompositeException
    {
        super(tcontext);
        DataSource ds = getCachedDataSource(datasourceid);
        container = ds.getMetadata();
        defaultDatasourceParts = container.getPath().getParts();
        datasourcePath = container.getPath().toString();
    }

    /**
     * Qualifies a procedure reference with the datasource path, either directly or through a
     * search of the container, before passing it to the base resolver.
     */
    @Override
    protected void resolveTable(StoredProcedure procedure) throws CompositeException
    {
		// A positive size() means the base class resolves the procedure on its own, so none of the
		// datasource-prefix logic below runs.
		if(size() > 0)
		{
		    super.resolveTable(procedure);
			return;
		}

		// A procedure that already carries a slashed name is rejected with 2909900, reporting the
		// parsed line and column; only the table path makes exceptions for such names.
		if(procedure.hasSlashedName())
        {
	        throw new ParserException(2909900,
	        	new Object[] { new Integer(procedure.getParsedLineNumber()), new Integer(procedure.getParsedColumnNumber()) });
        }

		// Checks whether the procedure, with whatever catalog and schema were written, exists
		// under the default datasource parts.
		boolean exists = procedureExists(procedure, defaultDatasourceParts);
		if(!exists)
		{
			// Not found directly: the branch depends on which qualifiers were written, so
			// name-only and schema-plus-name references are searched for in the child tree.
			if(!procedure.hasCatalogString() && !procedure.hasSchemaString())
			    resolve(procedure, procedure.getName());
			else if(!procedure.hasCatalogString())//have only schema name
			    resolve(procedure, procedure.getSchema(), procedure.getName());
			else//need to include the Path of the datasource
			{
				// Catalog and schema were both given, so the full path is built; for parts [ds1],
				// catalog C, schema S and name P this gives /ds1/C/S/P.
				Path p = new Path(Path.ROOT);
				for(int j=0; j<defaultDatasourceParts.size(); j++)
					p.append((String) defaultDatasourceParts.get(j));
				p.append(procedure.getCatalog());
				p.append(procedure.getSchema());
				p.append(procedure.getName());
			    // Fetches the entry with type code 9; a null result just falls through to the base
			    // resolver with no slashed name set here.
			    Metadata t = repoConn.getResource(p, (short) 9, false);
			    if(t != null)
			    {
			    	//Check if the procedure is a link
			    	Link link = (Link) t;
			    	// When the entry's target type is 3, its getTarget chain is followed while
			    	// results still have type 9; reaching null throws 2910075 with the procedure
			    	// name and position.
			    	if(link.getTargetType() == 3)
			    	{
	    				do
			    		{
	    					t = ((Link) t).getTarget();
			    		}while(t != null && t.getType() == 9);
			    		if(t == null)
			    		{
			    	        throw new ParserException(2910075,
			    			       	new Object[] { procedure.getName(), new Integer(procedure.getParsedLineNumber()), new Integer(procedure.getParsedColumnNumber()) });
			    		}
			    	}
			    }
			}
		}
		else
		{
	    	//Fully qualified name check
	    	List list = new ArrayList(defaultDatasourceParts);
	    	// Builds the name from the prefix plus only the qualifiers that were written; for
	    	// parts [ds1], no catalog, schema S and name P the slashed name becomes {ds1, S, P}.
	    	if(procedure.hasCatalogString())
	    		list.add(procedure.getCatalog());
	    	if(procedure.hasSchemaString())
	    		list.add(procedure.getSchema());
	    	list.add(procedure.getName());
	    	String[] array = new String[list.size()];
	    	list.toArray(array);
	    	procedure.setSlashedName(array);
		}

		// Every branch that does not throw reaches the base resolver here with the procedure in
		// its updated state.
		super.resolveTable(procedure);
    }

    /**
     * Qualifies a table reference the same way as procedures, but allows pre-slashed names under
     * the system datasource path or when an injected subquery is present.
     */
    @Override
    protected void resolveTable(Table table)
    throws CompositeException
    {
		// A positive size() hands the table to the base class unchanged.
		if(size() > 0)
		{
		    super.resolveTable(table);
			return;
		}

		// When checkWithExpression reports true, nothing more is done with the table.
		if(checkWithExpression(table))
			return;

		// A table that already has a slashed name is accepted only under the system datasource
		// path or when hasInjectedSubquery is true; otherwise 2909900 is thrown with its position.
		if(table.hasSlashedName())
		{
			if(!isTableInSystemDatasource(table.getSlashedName()) && !hasInjectedSubquery())
			{
				// The rejected path is built and logged only at debug level, so the Path object is
				// not created otherwise.
				if (logger.isDebug())
				{
					Path path = new Path(Path.ROOT, table.getSlashedName());
					logger.debug(path);
				}
				throw new ParserException(2909900,
					new Object[] { new Integer(table.getParsedLineNumber()), new Integer(table.getParsedColumnNumber()) });
			}
		    // Accepted pre-slashed tables skip the datasource prefixing and go straight to the
		    // base resolver.
		    super.resolveTable(table);
			return;
		}

		// Checks whether the table exists under the default datasource parts as written.
		boolean exists = tableExists(table, defaultDatasourceParts);
		if(exists)
		{
	    	// Found directly: the slashed name is the prefix plus any written catalog and schema
	    	// plus the table name, e.g. {ds1, S, T} when only schema S was given.
	    	List list = new ArrayList(defaultDatasourceParts);
	    	if(table.hasCatalogString())
	    		list.add(table.getCatalog());
	    	if(table.hasSchemaString())
	    		list.add(table.getSchema());
	    	list.add(table.getName());
	    	String[] array = new String[list.size()];
	    	list.toArray(array);
	    	table.setSlashedName(array);
		}
		else
		{
			// Not found directly: name-only and schema-plus-name references are searched for in
			// the container's children.
			if(!table.hasCatalogString() && !table.hasSchemaString())
			    resolve(table, table.getName());
			else if(!table.hasCatalogString())//have only schema name
			    resolve(table, table.getSchema(), table.getName());
			else//need to include the Path of the datasource
			{
				// Both catalog and schema were given, so the lookup path is
				// /parts/catalog/schema/name, as in the procedure case.
				Path p = new Path(Path.ROOT);
				for(int j=0; j<defaultDatasourceParts.size(); j++)
					p.append((String) defaultDatasourceParts.get(j));
				p.append(table.getCatalog());
				p.append(table.getSchema());
				p.append(table.getName());
			    Metadata t = repoConn.getResource(p, (short) 9, false);
			    if(t != null)
			    {
			    	//Check if the table is a link
			    	Link link = (Link) t;
			    	// Only entries whose target type is 2 have their chain followed; a chain
			    	// ending in null throws 2910070.
			    	if(link.getTargetType() == 2)
			    	{
	    				do
			    		{
	    					t = ((Link) t).getTarget();
			    		}while(t != null && t.getType() == 9);
			    		if(t == null)
			    		{
			    	        throw new ParserException(2910070,
			    			       	new Object[] { table.getName(), new Integer(table.getParsedLineNumber()), new Integer(table.getParsedColumnNumber()) });
			    		}
			    	}
			    }
			}
		}

		// On every non-throwing path the table is finally handed to the inherited visitTable.
		super.visitTable(table);
    }

    /**
     * @return true, if the table is in SYSTEM DATABASE
     */
    public boolean isTableInSystemDatasource(String[] array)
    {
    	// Builds a rooted path from the name parts and tests whether it begins with
    	// ApiConstants.PATH_SERVICES_DATABASES_SYSTEM.
    	Path path = new Path(Path.ROOT, array);
    	if(path.startsWith(ApiConstants.PATH_SERVICES_DATABASES_SYSTEM))
    		return true;
    	return false;
    }

    /**
     * Resolves only the resource name
     */
    private void resolve(Table table, String tableName)
    throws CompositeException
    {
		// Set by the first matching entry; a second match anywhere in the tree throws 2906335, so
		// a bare table name must be unique across the whole datasource.
		boolean match = false;

		//now iterate over the children of the datasource
		List children = container.getChildren();
		// Each top-level child takes one of three shapes: subtype -101 is searched two levels
		// down, subtype -102 one level down, and anything else is itself compared with the name.
		for(int x=0; x<children.size(); x++)
		{
			Metadata object = (Metadata) children.get(x);
		    // Under a -101 child only grandchildren of subtype -102 are searched; its other
		    // children are skipped.
		    if(object.getSubType() == -101)
		    {
		        List catChildren = object.getChildren();
				for(int y=0; y<catChildren.size(); y++)
				{
				    Metadata schema = (Metadata) catChildren.get(y);
		            if(schema.getSubType() == -102)
					{
		                List schChildren = schema.getChildren();
						for(int z=0; z<schChildren.size(); z++)
						{
							Metadata t = (Metadata) schChildren.get(z);
							t.getName();
							// Names are compared case-insensitively, so T and t match the same
							// entry.
							if(t.getName().equalsIgnoreCase(tableName))
							{
								//is this a Link?
					    		boolean isLink = false;
								// An entry of type 9 is cast to Link; isLink records whether its
								// first target type is 2, then getTarget is followed until a
								// result is null or no longer type 9.
								if(t.getType() == 9)
								{
									Link link = (Link) t;
									isLink = (link.getTargetType() == 2);
		    						do
		    						{
		    							t = ((Link) t).getTarget();
		    						}while(t != null && t.getType() == 9);
								}
		    					// Only an entry whose chain ends at type 2 counts as a match;
		    					// other types are skipped without error.
		    					if(t != null && t.getType() == 2)
		    					{
		    						if(match)
		    						{
		    							//found multiple table with same name
		    					        throw new ParserException(2906335,
		    					               	new Object[] { table.getName(), new Integer(table.getParsedLineNumber()), new Integer(table.getParsedColumnNumber()) });
		    						}

		    						//set the table name
		    						List list = new ArrayList(defaultDatasourceParts);
		    						// The name becomes prefix, then the -101 child's name, then
		    						// the -102 child's name, then the table name as written in the
		    						// query, e.g. {ds1, C, S, T}.
		    						list.add(object.getName());
		    						list.add(schema.getName());
		    						list.add(table.getName());
		    						String[] array = new String[list.size()];
		    						list.toArray(array);
		    						table.setSlashedName(array);
		    						match = true;
		    					}
		    					else if(t == null && isLink)
		    					{
		    			            // A link whose first target type was 2 but whose chain ends in
		    			            // null throws 2910070 at once, even if a later child would
		    			            // have matched.
		    			            throw new ParserException(2910070,
		    	       			       	new Object[] { table.getName(), new Integer(table.getParsedLineNumber()), new Integer(table.getParsedColumnNumber()) });
		    					}
							}
						}
					}
				}
		    }
		    else if(object.getSubType() == -102)
		    {
		        List schChildren = object.getChildren();
				for(int k=0; k<schChildren.size(); k++)
				{
					Metadata t = (Metadata) schChildren.get(k);
					// Direct children of a top-level -102 entry are compared by name in the same
					// case-insensitive way.
					if(t.getName().equalsIgnoreCase(tableName))
					{
						//is this a Link?
			    		boolean isLink = false;
						if(t.getType() == 9)
						{
							Link link = (Link) t;
							isLink = (link.getTargetType() == 2);
		    				do
		    				{
		    					t = ((Link) t).getTarget();
		    				}while(t != null && t.getType() == 9);
						}
		    			if(t != null && t.getType() == 2)
		    			{
		    				if(match)
		    				{
		    					//found multiple table with same name
		    					throw new ParserException(2906335,
		    		               	new Object[] { table.getName(), new Integer(table.getParsedLineNumber()), new Integer(table.getParsedColumnNumber()) });
		    				}

		    				//set the table name
		    				List list = new ArrayList(defaultDatasourceParts);
		    				// Matches found here get one qualifier after the prefix, e.g. {ds1, S,
		    				// T}.
		    				list.add(object.getName());
		    				list.add(table.getName());
		    				String[] array = new String[list.size()];
		    				list.toArray(array);
		    				table.setSlashedName(array);
		    				match = true;
		    			}
		    			else if(t == null && isLink)
		    			{
		    			    throw new ParserException(2910070,
		    			       	new Object[] { table.getName(), new Integer(table.getParsedLineNumber()), new Integer(table.getParsedColumnNumber()) });
		    			}
    				}
	            }
		    }
		    else
		    {
		    	// A top-level child of any other subtype is compared by its own name and resolves
		    	// to just the prefix plus the table name, e.g. {ds1, T}.
		    	if(object.getName().equalsIgnoreCase(tableName))
		    	{
		    		//is this a Link?
		    		boolean isLink = false;
		    		if(object.getType() == 9)
		    		{
		    			Link link = (Link) object;
		    			isLink = (link.getTargetType() == 2);
		    			do
		    			{
		    				// Reassigning object here only affects this iteration; the next child
		    				// is read afresh from the children list.
		    				object = ((Link) object).getTarget();
		    			}while(object != null && object.getType() == 9);
		    		}

		    		if(object != null && object.getType() == 2)
		    		{
		    			if(match)
		    			{
		    				//found multiple table with same name
		    				throw new ParserException(2906335,
		    		               	new Object[] { table.getName(), new Integer(table.getParsedLineNumber()), new Integer(table.getParsedColumnNumber()) });
		    			}

		    			//set the table name
		    			List list = new ArrayList(defaultDatasourceParts);
		    			list.add(table.getName());
		    			String[] array = new String[list.size()];
		    			list.toArray(array);
		    			table.setSlashedName(array);
		    			match = true;
		    		}
		    		else if(object == null && isLink)
		    		{
		    			throw new ParserException(2910070,
		    	       			new Object[] { table.getName(), new Integer(table.getParsedLineNumber()), new Integer(table.getParsedColumnNumber()) });
		    		}
				}
		    }
		}

		// No entry matched anywhere, so 2906435 is thrown with the searched name and the parsed
		// position.
		if(!match)
		{
			Object[] args = new Object[] { tableName, new Integer(table.getParsedLineNumber()), new Integer(table.getParsedColumnNumber()) };
            throw new ParserException(2906435, args);
		}
    }

    /**
     * Resolves both schema name and the table name
     */
    private void resolve(Table table, String schemaName, String tableName)
    throws CompositeException
    {
		// Same duplicate rule as the name-only overload, but only entries under a container named
		// schemaName are considered.
		boolean match = false;

		//now iterate over the children of the datasource
		List children = container.getChildren();
		for(int x=0; x<children.size(); x++)
		{
			Metadata object = (Metadata) children.get(x);
		    if(object.getSubType() == -101)
		    {
		        List catChildren = object.getChildren();
				for(int y=0; y<catChildren.size(); y++)
				{
				    Metadata schema = (Metadata) catChildren.get(y);
		            if(schema.getSubType() == -102)
					{
		            	// Inside a -101 child, -102 grandchildren whose name differs from
		            	// schemaName, ignoring case, are skipped entirely.
		            	if(!schema.getName().equalsIgnoreCase(schemaName))
		            		continue;
		                List schChildren = schema.getChildren();
						for(int z=0; z<schChildren.size(); z++)
						{
							Metadata t = (Metadata) schChildren.get(z);
							if(t.getName().equalsIgnoreCase(tableName))
							{
								//is this a Link?
					    		boolean isLink = false;
								if(t.getType() == 9)
								{
									Link link = (Link) t;
									isLink = (link.getTargetType() == 2);
		    						do
		    						{
		    							t = ((Link) t).getTarget();
		    						}while(t != null && t.getType() == 9);
								}
		    					if(t != null && t.getType() == 2)
		    					{
		    						if(match)
		    						{
		    							//found multiple table with same name
		    					        throw new ParserException(2906335,
		    					               	new Object[] { table.getName(), new Integer(table.getParsedLineNumber()), new Integer(table.getParsedColumnNumber()) });
		    						}

		    						//set the table name
		    						List list = new ArrayList(defaultDatasourceParts);
		    						list.add(object.getName());
		    						// The schema part is the schemaName argument as written, not
		    						// the repository entry's own spelling.
		    						list.add(schemaName);
		    						list.add(table.getName());
		    						String[] array = new String[list.size()];
		    						list.toArray(array);
		    						table.setSlashedName(array);
		    						match = true;
		    					}
		    					else if(t == null && isLink)
		    					{
		    			            throw new ParserException(2910070,
		    	       			       	new Object[] { table.getName(), new Integer(table.getParsedLineNumber()), new Integer(table.getParsedColumnNumber()) });
		    					}
							}
						}
					}
				}
		    }
		    else if(object.getName().equalsIgnoreCase(schemaName))
		    {
		        // A top-level child named like the schema must also have subtype -102; unlike the
		        // name-only overload, top-level children are never matched as tables themselves.
		        if(object.getSubType() == -102)
		        {
		            List schChildren = object.getChildren();
					for(int k=0; k<schChildren.size(); k++)
					{
						Metadata t = (Metadata) schChildren.get(k);
						if(t.getName().equalsIgnoreCase(tableName))
						{
							//is this a Link?
				    		boolean isLink = false;
							if(t.getType() == 9)
							{
								Link link = (Link) t;
								isLink = (link.getTargetType() == 2);
			    				do
			    				{
			    					t = ((Link) t).getTarget();
			    				}while(t != null && t.getType() == 9);
							}
			    			if(t != null && t.getType() == 2)
			    			{
			    				if(match)
			    				{
			    					//found multiple table with same name
			    					throw new ParserException(2906335,
			    		               	new Object[] { table.getName(), new Integer(table.getParsedLineNumber()), new Integer(table.getParsedColumnNumber()) });
			    				}

			    				//set the table name
			    				List list = new ArrayList(defaultDatasourceParts);
			    				// Here the resolved name is prefix, the matching top-level child's
			    				// name, then the table name.
			    				list.add(object.getName());
			    				list.add(table.getName());
			    				String[] array = new String[list.size()];
			    				list.toArray(array);
			    				table.setSlashedName(array);
			    				match = true;
			    			}
			    			else if(t == null && isLink)
			    			{
			    			    throw new ParserException(2910070,
			    			       	new Object[] { table.getName(), new Integer(table.getParsedLineNumber()), new Integer(table.getParsedColumnNumber()) });
			    			}
	    				}
		            }
		        }
		    }
		}

		// No table matched under the given schema, so 2906435 is thrown with the table name.
		if(!match)
		{
			Object[] args = new Object[] { tableName, new Integer(table.getParsedLineNumber()), new Integer(table.getParsedColumnNumber()) };
			throw new ParserException(2906435, args);
		}
    }

    /**
     * Resolves only the resource name
     */
    private void resolve(StoredProcedure procedure, String procedureName)
    throws CompositeException
    {
		// Mirrors the name-only table search, accepting only chains that end at type 3 and using
		// 2906340 for duplicates, 2910075 for dead links and 2906436 when nothing matches.
		boolean match = false;

		//now iterate over the children of the datasource
		List children = container.getChildren();
		for(int x=0; x<children.size(); x++)
		{
			Metadata object = (Metadata) children.get(x);
		    if(object.getSubType() == -101)
		    {
		        List catChildren = object.getChildren();
				for(int y=0; y<catChildren.size(); y++)
				{
				    Metadata schema = (Metadata) catChildren.get(y);
		            if(schema.getSubType() == -102)
					{
		                List schChildren = schema.getChildren();
						for(int z=0; z<schChildren.size(); z++)
						{
							Metadata t = (Metadata) schChildren.get(z);
							if(t.getName().equalsIgnoreCase(procedureName))
							{
								//is this a Link?
					    		boolean isLink = false;
								if(t.getType() == 9)
								{
									Link link = (Link) t;
									// isLink is true only when the first link targets type 3, so
									// dead links of other kinds are skipped silently.
									isLink = (link.getTargetType() == 3);
		    						do
		    						{
		    							t = ((Link) t).getTarget();
		    						}while(t != null && t.getType() == 9);
								}
		    					if(t != null && t.getType() == 3)
		    					{
		    						if(match)
		    						{
		    							//found multiple procedures with same name
		    					        throw new ParserException(2906340,
		    					               	new Object[] { procedure.getName(), new Integer(procedure.getParsedLineNumber()), new Integer(procedure.getParsedColumnNumber()) });
		    						}

		    						//set the name
		    						List list = new ArrayList(defaultDatasourceParts);
		    						// Builds prefix, then the -101 child's name, then the -102
		    						// child's name, then the procedure name as written.
		    						list.add(object.getName());
		    						list.add(schema.getName());
		    						list.add(procedure.getName());
		    						String[] array = new String[list.size()];
		    						list.toArray(array);
		    						procedure.setSlashedName(array);
		    						match = true;
		    					}
		    					else if(t == null && isLink)
		    					{
		    			            throw new ParserException(2910075,
		    	       			       	new Object[] { procedure.getName(), new Integer(procedure.getParsedLineNumber()), new Integer(procedure.getParsedColumnNumber()) });
		    					}
							}
						}
					}
				}
		    }
		    else if(object.getSubType() == -102)
		    {
		        List schChildren = object.getChildren();
				for(int k=0; k<schChildren.size(); k++)
				{
					Metadata t = (Metadata) schChildren.get(k);
					if(t.getName().equalsIgnoreCase(procedureName))
					{
						//is this a Link?
			    		boolean isLink = false;
						if(t.getType() == 9)
						{
							Link link = (Link) t;
							isLink = (link.getTargetType() == 3);
		    				do
		    				{
		    					t = ((Link) t).getTarget();
		    				}while(t != null && t.getType() == 9);
						}
		    			if(t != null && t.getType() == 3)
		    			{
		    				if(match)
		    				{
		    					//found multiple procedures with same name
		    					throw new ParserException(2906340,
		    		               	new Object[] { procedure.getName(), new Integer(procedure.getParsedLineNumber()), new Integer(procedure.getParsedColumnNumber()) });
		    				}

		    				//set the name
		    				List list = new ArrayList(defaultDatasourceParts);
		    				// Matches under a top-level -102 child get that child's name as the
		    				// only qualifier after the prefix.
		    				list.add(object.getName());
		    				list.add(procedure.getName());
		    				String[] array = new String[list.size()];
		    				list.toArray(array);
		    				procedure.setSlashedName(array);
		    				match = true;
		    			}
		    			else if(t == null && isLink)
		    			{
		    			    throw new ParserException(2910075,
		    			       	new Object[] { procedure.getName(), new Integer(procedure.getParsedLineNumber()), new Integer(procedure.getParsedColumnNumber()) });
		    			}
    				}
	            }
		    }
		    else
		    {
		    	// Other top-level children are compared by their own name, and a match resolves to
		    	// the prefix plus the procedure name.
		    	if(object.getName().equalsIgnoreCase(procedureName))
		    	{
		    		//is this a Link?
		    		boolean isLink = false;
		    		if(object.getType() == 9)
		    		{
		    			Link link = (Link) object;
		    			isLink = (link.getTargetType() == 3);
		    			do
		    			{
		    				object = ((Link) object).getTarget();
		    			}while(object != null && object.getType() == 9);
		    		}

		    		if(object != null && object.getType() == 3) {
		    			if(match) {
		    				//found multiple procedures with same name
		    				throw new ParserException(2906340,
		    		               	new Object[] { procedure.getName(), new Integer(procedure.getParsedLineNumber()), new Integer(procedure.getParsedColumnNumber()) });
		    			}

		    			//set the procedure name
		    			List list = new ArrayList(defaultDatasourceParts);
		    			list.add(procedure.getName());
		    			String[] array = new String[list.size()];
		    			list.toArray(array);
		    			procedure.setSlashedName(array);
		    			match = true;
		    		}
		    		else if(object == null && isLink) {
		    			throw new ParserException(2910075,
		    	       			new Object[] { procedure.getName(), new Integer(procedure.getParsedLineNumber()), new Integer(procedure.getParsedColumnNumber()) });
		    		}
				}
		    }
		}

		// Reports the searched procedure name when no entry in any shape matched.
		if(!match)
		{
			Object[] args = new Object[] { procedureName, new Integer(procedure.getParsedLineNumber()), new Integer(procedure.getParsedColumnNumber()) };
            throw new ParserException(2906436, args);
		}
    }

    /**
     * Resolves both schemaName and procedureName.
     */
    private void resolve(StoredProcedure procedure, String schemaName, String procedureName)
    throws CompositeException
    {
		// Schema-qualified procedure search; the same duplicate and dead-link rules apply as in
		// the name-only overload.
		boolean match = false;

		//now iterate over the children of the datasource
		List children = container.getChildren();
		for(int x=0; x<children.size(); x++)
		{
			Metadata object = (Metadata) children.get(x);
		    if(object.getSubType() == -101)
		    {
		        List catChildren = object.getChildren();
				for(int y=0; y<catChildren.size(); y++)
				{
				    Metadata schema = (Metadata) catChildren.get(y);
		            if(schema.getSubType() == -102)
					{
		            	// Grandchildren under a -101 child must match schemaName, ignoring case,
		            	// before their children are searched.
		            	if(!schema.getName().equalsIgnoreCase(schemaName))
		            		continue;
		                List schChildren = schema.getChildren();
						for(int z=0; z<schChildren.size(); z++)
						{
							Metadata t = (Metadata) schChildren.get(z);
							if(t.getName().equalsIgnoreCase(procedureName))
							{
								//is this a Link?
					    		boolean isLink = false;
								if(t.getType() == 9)
								{
									Link link = (Link) t;
									isLink = (link.getTargetType() == 3);
		    						do
		    						{
		    							t = ((Link) t).getTarget();
		    						}while(t != null && t.getType() == 9);
								}
		    					if(t != null && t.getType() == 3)
		    					{
		    						if(match)
		    						{
		    							//found multiple procedures with same name
		    					        throw new ParserException(2906340,
		    					               	new Object[] { procedure.getName(), new Integer(procedure.getParsedLineNumber()), new Integer(procedure.getParsedColumnNumber()) });
		    						}

		    						//set the procedure name
		    						List list = new ArrayList(defaultDatasourceParts);
		    						list.add(object.getName());
		    						// Uses the schemaName argument rather than the repository
		    						// entry's own name for the schema part.
		    						list.add(schemaName);
		    						list.add(procedure.getName());
		    						String[] array = new String[list.size()];
		    						list.toArray(array);
		    						procedure.setSlashedName(array);
		    						match = true;
		    					}
		    					else if(t == null && isLink)
		    					{
		    			            throw new ParserException(2910075,
		    	       			       	new Object[] { procedure.getName(), new Integer(procedure.getParsedLineNumber()), new Integer(procedure.getParsedColumnNumber()) });
		    					}
							}
						}
					}
				}
		    }

		    else if(object.getSubType() == -102 &&
		                object.getName().equalsIgnoreCase(schemaName))
	        {
	            // Reached only for a top-level child that has subtype -102 and the requested name;
	            // its children are the candidates.
	            List schChildren = object.getChildren();
				for(int k=0; k<schChildren.size(); k++)
				{
					Metadata t = (Metadata) schChildren.get(k);
					if(t.getName().equalsIgnoreCase(procedureName))
					{
						//is this a Link?
			    		boolean isLink = false;
						if(t.getType() == 9)
						{
							Link link = (Link) t;
							isLink = (link.getTargetType() == 3);
		    				do
		    				{
		    					t = ((Link) t).getTarget();
		    				}while(t != null && t.getType() == 9);
						}
		    			if(t != null && t.getType() == 3)
		    			{
		    				if(match)
		    				{
		    					//found multiple procedures with same name
		    					throw new ParserException(2906340,
		    		               	new Object[] { procedure.getName(), new Integer(procedure.getParsedLineNumber()), new Integer(procedure.getParsedColumnNumber()) });
		    				}

		    				//set the procedure name
		    				List list = new ArrayList(defaultDatasourceParts);
		    				list.add(object.getName());
		    				list.add(procedure.getName());
		    				String[] array = new String[list.size()];
		    				list.toArray(array);
		    				procedure.setSlashedName(array);
		    				match = true;
		    			}
		    			else if(t == null && isLink)
		    			{
		    			    throw new ParserException(2910075,
		    			       	new Object[] { procedure.getName(), new Integer(procedure.getParsedLineNumber()), new Integer(procedure.getParsedColumnNumber()) });
		    			}
    				}
	            }
		    }
		}

		// No procedure matched under the given schema, so 2906436 is thrown.
		if(!match)
		{
			Object[] args = new Object[] { procedureName, new Integer(procedure.getParsedLineNumber()), new Integer(procedure.getParsedColumnNumber()) };
            throw new ParserException(2906436, args);
		}
    }

    /**
     * Tells whether a column reference's catalog, schema and table qualifiers match the table's
     * resolved slashed name.
     */
    @Override
    public boolean columnExists(String catalog, String schema, String tableString, String column, Table table)
    {
		// A positive size() defers the check to the base class.
		if(size() > 0)
			return super.columnExists(catalog, schema, tableString, column, table);

		// An unresolved table cannot match any qualifier, so false is returned.
		if(!table.hasSlashedName())
			return false;

	    //strip the datasource path from the resolved name
	    String[] array = table.getSlashedName();
	    // Drops the datasource prefix; for parts [ds1] and slashed name {ds1, C, S, T} the result
	    // is {C, S, T}, which assumes the slashed name begins with that prefix.
	    String[] newArray = new String[array.length - defaultDatasourceParts.size()];
	    System.arraycopy(array, defaultDatasourceParts.size(), newArray, 0, array.length - defaultDatasourceParts.size());
	    array = newArray;
	    // At least a schema and a table part must remain to compare.
	    if(array.length < 2)
	    	return false;
	    if(!tableString.equalsIgnoreCase(array[array.length - 1]))
	    	return false;
	    // schema is dereferenced here, so callers must pass a non-null value; it is compared
	    // case-insensitively with the second-to-last part.
	    if(! schema.equalsIgnoreCase(array[array.length - 2]))
	    	return false;
	    // A null or empty catalog means matching on schema and table alone is enough.
	    if(catalog == null || catalog.length() == 0)
	    	return true;
	    // A catalog was given, so a third part from the end is required; with catalog c and {C, S,
	    // T} the result is true.
	    if(array.length < 3)
	    	return false;
	    return(catalog.equalsIgnoreCase(array[array.length - 3]));
    }

    @Override
    public boolean tablesEqual(Table table, String catalog, String schema, String tableString)
    {
		// Positive size() defers to the base class; otherwise the comparison is made against the
		// table's slashed name via isTablesEqual.
		if(size() > 0)
			return super.tablesEqual(table, catalog, schema, tableString);

		return isTablesEqual(catalog, schema, tableString, table.getSlashedName());
    }

    @Override
    public boolean proceduresEqual(StoredProcedure p, String catalog, String schema, String name)
    {
		// Same pattern as tablesEqual, comparing against the procedure's slashed name through
		// isProceduresEqual.
		if(size() > 0)
			return super.proceduresEqual(p, catalog, schema, name);

		return isProceduresEqual(catalog, schema, name, p.getSlashedName());
    }

    /**
     * Package-level access to the datasource container loaded in the constructor.
     */
    Container getContainer()
    {
    	return container;
    }

    String getDatasourcePath()
    {
    	// Returns the path string captured in the constructor.
    	return datasourcePath;
    }

    List getDefaultDatasourceParts()
    {
    	// Returns the field itself, not a copy, so a caller that modifies the list changes the
    	// prefix used by every later resolution.
    	return defaultDatasourceParts;
    }
}
