/*
 * Server action that clears a cache for one data source given by repository path. It resolves the
 * path through the transaction's repository connection and fetches the data source by resource id.
 * It then fires a clear event on a named table display model from the DataSourceManager provider,
 * passing the data source in an argument map. The name carries the unsupported-action prefix, and
 * success adds a message with code 9901131.
 */
package com.telrator.server.api.core.serveraction;

import com.telrator.cdms.datasource.DataSource;
import com.telrator.cdms.datasource.DataSourceManager;
import com.telrator.cdms.datasource.TableDisplayModel;
import com.telrator.common.api.ApiException;
import com.telrator.common.api.AttributeDef;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.common.repository.Path;
import com.telrator.server.api.core.MessageEntry;
import com.telrator.server.api.core.ServerApi;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.security.AuthorizationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClearSAPBWCacheAction
extends AbstractServerAction
{
	private static final String NAME = ServerApi.UNSUPPORTED_ACTION_PREFIX + "ClearSAPBWCache";

    private static final String ATTR_DATA_SOURCE_PATH = "dataSourcePath";
    
    private static final AuthorizationManager azm = AuthorizationManager.Provider.getInstance();

    public ClearSAPBWCacheAction()
    {
    	super(NAME);
    }

	@Override
	protected AttributeDefList createAttributeDefs()
	{
		final AttributeDefList defs = new AttributeDefList();
		AttributeDef def;
		
		// required
		def = new AttributeDef(ATTR_DATA_SOURCE_PATH, 9, 2, getAnnotation(NAME+"."+ATTR_DATA_SOURCE_PATH));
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
		// The attribute is required and has no default, so a null value throws 9901056 naming the
		// attribute.
		final String dataSourcePath = (String) getAttributeValue(attrs, ATTR_DATA_SOURCE_PATH);
		if (dataSourcePath == null)
			throw new ApiException("NotFound", 9901056, new Object[] { ATTR_DATA_SOURCE_PATH });

		final RepositoryConnection repoConn = tcontext.getRepositoryConnection();
		// Same rule as the pool-clearing action: holding right 512 lowers the requested access
		// from 2 to 0.
		final int requiredAccess = azm.hasEffectiveRight(repoConn, 512) ? 0 : 2;
		
		final Path path = new Path(dataSourcePath);
		// get the resource (in the context of the repository connection)
		final Resource resource = repoConn.getResource(path, (short) 8, requiredAccess);
		if (resource == null)
		{
			// A missing resource throws 9901012 only when messages is non-null; with a null list
			// the action returns without clearing anything.
			if (messages != null)
			{
				throw new ApiException("NotFound", 9901012, new Object[] { dataSourcePath });
			}
		}
		else
		{
			final DataSource cds = tcontext.getDataSource(resource.getId());
			final TableDisplayModel model = DataSourceManager.Provider.getInstance().getTableDisplayModel("sapbwcache");
			// The model gets the data source only through this map, under the cswdatasource key,
			// together with the event name passed on the next call.
			Map arguments = new HashMap();
			arguments.put("cswdatasource", cds);
			model.processEvent("clearsapbwcache", arguments);
			final MessageEntry entry = new MessageEntry("9901131", NAME, "SAP BW source cache cleared", null);
			messages.add(entry);
		}
	}

	@Override
	public int requiredRight()
	{
		return 128;
	}
}
