/*
 * Server action that empties the physical connection pools of one or more data sources named by
 * repository path. For each path it resolves the resource through the transaction's repository
 * connection, gets the data source by resource id and, if that source is pool-backed, asks
 * PhysicalConnectionPoolManager to empty its pool. Pool failures are held back so the remaining
 * paths still run. At the end the first failure is thrown; if there was none, a success message is
 * added.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.PhysicalConnectionPoolManager;
import com.telrator.cdms.datasource.PhysicalConnectionPooledDataSource;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.AttributeDef;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.common.repository.Path;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.AuthorizationManager;

import java.util.List;

public class ClearDataSourceConnectionPoolsAction
extends AbstractServerAction
{
    private static final String NAME = "ClearDataSourceConnectionPools";

    private static final String ATTR_DATA_SOURCE_PATHS = "dataSourcePaths";
    
    /**
     * Shared authorization manager, used only to choose the access level requested when resolving
     * resources.
     */
    private static final AuthorizationManager azm = AuthorizationManager.Provider.getInstance();

    public ClearDataSourceConnectionPoolsAction()
    {
    	super(NAME);
    }

	@Override
	protected AttributeDefList createAttributeDefs()
	{
		final AttributeDefList defs = new AttributeDefList();
		AttributeDef def;
		
		// required
		def = new AttributeDef(ATTR_DATA_SOURCE_PATHS, 29, 2, getAnnotation(NAME+"."+ATTR_DATA_SOURCE_PATHS));
		def.setRequired(true);
		defs.add(def);

		return defs;
	}

	@Override
	protected void doServerAction(
			final TransactionContext tcontext,
			final Request request,
			final AttributeList attrs,
			final List<MessageEntry> messages)
	throws Exception
	{
		// The attribute holds an array of path strings.
		final String[] dataSourcePaths = (String[]) getAttributeValue(attrs, ATTR_DATA_SOURCE_PATHS);

		// A null or empty array is rejected with code 9901056, naming the attribute.
		if ( dataSourcePaths == null || dataSourcePaths.length <= 0 )
			throw new ApiException("NotFound", 9901056, new Object[] { ATTR_DATA_SOURCE_PATHS });

		final RepositoryConnection repoConn = tcontext.getRepositoryConnection(); 
		// Callers holding right 512 resolve resources with access 0; all other callers use access
		// 2.
		final int requiredAccess = azm.hasEffectiveRight(repoConn, 512) ? 0 : 2;
		
		DataSourceException failure = null;
		for (final String dataSourcePath : dataSourcePaths)
		{
			final Path path = new Path( dataSourcePath );
			// get the resource (in the context of the repository connection)
			final Resource resource = repoConn.getResource(path, (short) 8, requiredAccess);
			// A path that cannot be resolved stops the loop with 9901012 naming that path, but
			// only when a messages list was given; otherwise the path is skipped. Pools already
			// emptied for earlier paths stay emptied.
			if (resource == null)
			{
				if (messages != null)
				{
					throw new ApiException("NotFound", 9901012, new Object[] { dataSourcePath });
				}
			}
			else
			{
				final DataSource cds = tcontext.getDataSource(resource.getId());
				// Data sources that are not pool-backed are left untouched.
				if (cds instanceof PhysicalConnectionPooledDataSource)
				{
					try
					{
						PhysicalConnectionPoolManager.getInstance().emptyPool( (PhysicalConnectionPooledDataSource)cds );
					}
					catch (final DataSourceException e)
					{
						// a pool that cannot be emptied is reported once the remaining paths are done
						if (failure == null)
							failure = e;
					}
				}
			}
		}

		// Only the first failure is rethrown and later ones are dropped; in that case no success
		// message is added.
		if (failure != null)
			throw failure;

		final MessageEntry entry = new MessageEntry("9901131", NAME, "Data source connection pool(s) cleared", null);
		messages.add(entry);
	}

	@Override
	public int requiredRight()
	{
		return 0;
	}
}
