package com.telrator.server.api.core;

import com.telrator.cdms.function.CustomFunctionMetaData;
import com.telrator.cdms.function.FunctionEngine;
import com.telrator.cdms.function.FunctionMetaData;
import com.telrator.cdms.services.parser.CollectTableRefCommonQueryExpressionVisitor;
import com.telrator.cdms.services.parser.Command;
import com.telrator.cdms.services.parser.ParserImpl;
import com.telrator.cdms.services.parser.QueryExpression;
import com.telrator.cdms.services.parser.Resolver;
import com.telrator.cdms.services.parser.ResolverImpl;
import com.telrator.cdms.services.parser.StoredProcedure;
import com.telrator.cdms.services.parser.TableInfo;
import com.telrator.cdms.services.parser.TableRef;
import com.telrator.common.logging.Logger;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;
import com.telrator.common.security.AuthorizationConstants;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.SQLTable;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.listener.ImpactApiListenerNew;
import com.telrator.server.security.api.rbs.RowBasedSecurityApi;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

// This file is a section of the ImpactApi class. It covers testing a SQL table view for
// impact: parsing the view's SQL, reconciling its dependencies and columns, and checking
// references, caches and indexes. The members below are declared in other sections and
// are used here:
//   public static boolean impactError(Resource resource, int impactLevel, String impactMessage)
//   private static boolean checkReferenceImpact(RepositoryConnection repoConn, Resource resource, Collection references)
//   private static Boolean checkReferenceImpact_NEW(Resource resource, Collection references)
//   private static void getReferenceTypes(DataType dt, Collection list)
//   private static boolean checkCacheConfig(RepositoryConnection repoConn, Resource resource)
//   private static Boolean checkCacheConfig_NEW(RepositoryConnection repoConn, Resource resource)
//   private static List<Dependency> getCacheDependencies(RepositoryConnection repoConn, Resource resource)
//   private static Boolean addCacheDependencies_NEW(Resource resource)
//   public static boolean checkForeignKeys(RepositoryConnection repoConn, Table table, Collection requiredDeps)
//   public static boolean checkIndex(RepositoryConnection repoConn, Table table)
//   private static boolean setImpact(int level, String message, Resource resource)
public class ImpactApi implements AuthorizationConstants
{
	public static boolean IS_DISABLE;

    static Logger logger = Logger.getLogger(ImpactApi.class.getName());

    /**
     * Returns true when the view's impact state, dependencies or columns changed, and false when
     * nothing changed. A level or message that is already recorded with the same text is not
     * reported as a change. When IS_DISABLE is set, the method does nothing and returns false.
     */
    public static boolean testSQLTableImpact(RepositoryConnection repoConn, SQLTable view)
    {
    if (IS_DISABLE) return false;
		//impact levels used here:
	    //  0=OK
        //  1=view newly created, not yet defined
        //  2=sql parsing error
        //  4=dependency - security filter policy procedure
        // 16=resolve error - single level
        // 32=resolve error - multi level
        // 64=explicit design mismatch

		int oldImpact = view.getImpactLevel();
		boolean isExplicitlyDesigned = false;
		// A missing attribute means the view is not explicitly designed.
		Boolean b = (Boolean) view.getAttribute("explicitly.designed");
		if (b != null) isExplicitlyDesigned = b;

		String query = view.getSQL();
		if (query == null)
			return setImpact(1, "View is newly created and requires definition.", view);

		Command command;
		try
		{
			// parse
			command = ParserImpl.parseSql(query);
		}
		catch (Exception ex)
		{
			String msg = ex.getMessage();
			if (msg == null)
				msg = "Internal error: " + ex.getClass().getName();

			// The same parse error is already recorded, so nothing changes.
			if (oldImpact == 2 && msg.equals(view.getImpactMessage()))
				return false;

			view.setImpactLevel(2);
			view.setImpactMessage(msg);
			if (logger.isDebug())
				logger.debug("Cannot parse view " + view.getPath().toString());

			return true;
		}

		if (!(command instanceof QueryExpression))
		{
			String msg = "Only SELECT statements are supported.  INSERT, UPDATE, and DELETE cannot be used to define a view.";
			if (oldImpact == 2 && msg.equals(view.getImpactMessage()))
				return false;

			view.setImpactLevel(2);
			view.setImpactMessage(msg);
			if (logger.isDebug())
				logger.debug("Cannot use INSERT, UPDATE, or DELETE to define a view " + view.getPath().toString());

			return true;
		}

		TableInfo info;
		try
		{
			// get metadata about the output of the view
			info = TableInfo.getTableInfo(repoConn, command);
		}
		catch (Exception ex)
		{
			// Even when the output metadata cannot be computed, the table, procedure and function
			// names in the parsed SQL are still recorded as dependencies, so the view stays linked
			// to what it names. A failure inside this block is only logged at debug level; the
			// level 16 message still comes from the outer exception.
			try
            {
                if (command instanceof QueryExpression)
                {
                    CollectTableRefCommonQueryExpressionVisitor v = new CollectTableRefCommonQueryExpressionVisitor();
                    ((QueryExpression)command).accept(v);

                    List oldDeps = view.getDependencies();
                    boolean depsChanged = false;
                    HashSet newDeps = new HashSet();
                    Iterator i0 = v.getTables().iterator();
                    while (i0.hasNext())
                    {
                        TableRef tableRef = (TableRef)i0.next();
                        Path depPath = null;
                        Dependency dep = null;
                        if (tableRef instanceof com.telrator.cdms.services.parser.Table)
                        {
                            com.telrator.cdms.services.parser.Table table = (com.telrator.cdms.services.parser.Table)tableRef;
                            if (table.hasSlashedName())
                            {
                                depPath = new Path(Path.ROOT, table.getSlashedName());
                                dep = new Dependency((short) 2, depPath, null);
                            }
                        }
                        else if ((Object)tableRef instanceof StoredProcedure)
                        {
                            StoredProcedure sp = (StoredProcedure)(Object)tableRef;
                            if (sp.hasSlashedName())
                            {
                                depPath = new Path(Path.ROOT, sp.getSlashedName());
                                dep = new Dependency((short) 3, new Path(Path.ROOT, sp.getSlashedName()), null);
                            }
                        }
                        if (dep != null)
                        {
                            boolean found = false;
                            Iterator ii = oldDeps.iterator();
                            while( ii.hasNext() )
                            {
                                Dependency oldDep = (Dependency)ii.next();
                                // An existing dependency matches if its path is equal and its type
                                // is the same or is 9. Exact path matches are tried first and
                                // case-insensitive ones second. A match keeps the existing
                                // Dependency object rather than the newly built one.
                                if ( (dep.getType() == oldDep.getType() || oldDep.getType() == 9) &&
                                     dep.getPath().equals(oldDep.getPath()) )
                                {
                                    newDeps.add(oldDep);
                                    found = true;
                                    break;
                                }
                            }
                            if (!found)
                            {
                                // attempt case insensitive matching
                                ii = oldDeps.iterator();
                                while (ii.hasNext())
                                {
                                    Dependency oldDep = (Dependency)ii.next();
                                    if ( (dep.getType() == oldDep.getType() || oldDep.getType() == 9) &&
                                         dep.getPath().equalsIgnoreCase(oldDep.getPath()) )
                                    {
                                        newDeps.add(oldDep);
                                        found = true;
                                        break;
                                    }
                                }
                                if (found) continue;
                                // Paths under PATH_DATABASES, other than PATH_SYSTEM_DATASERVICE,
                                // are stored as type 9 rather than type 2 or 3. depPath is never
                                // null here, because dep is only set together with depPath.
                                if (depPath.startsWith(NamespaceConstants.PATH_DATABASES) && !depPath.equals(NamespaceConstants.PATH_SYSTEM_DATASERVICE))
                                {
                                    Dependency linkDep = new Dependency((short) 9, depPath, null);
                                    newDeps.add(linkDep);
                                }
                                else newDeps.add(dep);
                                depsChanged = true;
                            }
                        }
                    }
                    Iterator i1 = v.getFunctionNames().iterator();
                    while (i1.hasNext())
                    {
                        String name = (String)i1.next();
                        // A function becomes a dependency if any overload is a
                        // CustomFunctionMetaData, or if the engine returns null for the name.
                        // Built-in functions add nothing. The path is PATH_SYSTEM_CUSTOM_FUNCTIONS
                        // with the name appended.
                        FunctionMetaData [] meta = FunctionEngine.getInstance().getFunction(name);
                        boolean include = false;
                        if (meta != null)
                        {
                            for (FunctionMetaData f : meta)
                            {
                                if (f instanceof CustomFunctionMetaData)
                                {
                                    include = true;
                                    break;
                                }
                            }
                        }
                        else include = true;
                        if (include)
                        {
                            Path p = new Path(NamespaceConstants.PATH_SYSTEM_CUSTOM_FUNCTIONS);
                            p.append(name);
                            Dependency d = new Dependency((short) 3, p, null);
                            newDeps.add(d);
                            // A custom function dependency that the view did not already have
                            // marks the dependencies as changed.
                            if (!oldDeps.contains(d)) depsChanged = true;
                        }
                    }
                    // Dependencies are only added here, never removed, so old dependencies that
                    // the SQL no longer names stay on the view.
                    if (depsChanged)
                    {
                        Iterator it =newDeps.iterator();
                        while( it.hasNext() ) view.addDependency((Dependency)it.next());
                    }
                }
            }
            catch(Exception e)
            {
                if( logger.isDebug() ) logger.debug(e);
            }
			String msg = ex.getMessage();
			if (msg == null)
				msg = "Internal error: " + ex.getClass().getName();

			if (oldImpact == 16 && msg.equals(view.getImpactMessage()))
				return false;

			view.setImpactLevel(16);
			view.setImpactMessage(msg);
			if (logger.isDebug())
				logger.debug("Cannot first level resolve " + view.getPath().toString());

			return true;
		}

		// This message is captured after the parse and first-level resolve succeeded. The later
		// checks compare against it to decide whether the impact message changed.
		String oldImpactMessage = view.getImpactMessage();

		// create new dependencies from the parsed SQL
		List<Dependency> infoDeps = new ArrayList<Dependency>(info.dependencies.length);
		for (int i : info.dependencies)
		{
			Dependency dep = Dependency.create(repoConn, i);
			infoDeps.add(dep);
		}

		// look for dependency changes or a dirty bit in metadata
		if (view.isDirty() || !view.getDependencies().containsAll(infoDeps))
		{
			Set newDeps = new HashSet();

			//do a foreign key check
			if (checkForeignKeys(repoConn, view, newDeps))
			{
				if (oldImpactMessage == null || oldImpactMessage.equals(view.getImpactMessage()))
					return true;

				return false;
			}
			
			// compute new dependencies from new metadata plus existing design
			Set existingDeps = new HashSet(view.getDependencies());
			if (isExplicitlyDesigned)
			{
				Column[] columns = view.getColumns();
				List references = new ArrayList();
				for (int i = 0; i < columns.length; i++)
				{
					DataType dt = columns[i].getDataType();
	        		getReferenceTypes(dt, references);
				}
				// Reference types used by explicitly designed columns must pass the reference
				// check. When they do, they become dependencies too.
				if (!references.isEmpty())
				{
					if (!checkReferenceImpact(repoConn, view, references))
					{
						if (oldImpactMessage == null || oldImpactMessage.equals(view.getImpactMessage()))
							return true;

						return false;
					}
					else newDeps.addAll(references);
				}
			}
			newDeps.addAll(infoDeps);
			List cachedDeps = getCacheDependencies(repoConn, view);
			if (cachedDeps != null)
				newDeps.addAll(cachedDeps);

			String[] filterPolicyProcPaths = RowBasedSecurityApi.getTableFilterPolicyProcPaths(view);

            // The policy procedures are added to newDeps before their existence check. If the
            // check fails, the method returns before the dependency set is applied, so the view
            // keeps its previous dependencies.
            if(filterPolicyProcPaths.length > 0)
            {
                for(String path : filterPolicyProcPaths) {
                    newDeps.add(new Dependency((short) 3, new Path(path), null));
                }
            }

            for(String filterProcPath : filterPolicyProcPaths)
            {
                // make sure filter policy exist in repository
                Metadata m = repoConn.getResource(new Path(filterProcPath), (short) 3);
                // if does not exist or is not healthy
                if (m == null || ((Resource) m).getImpactLevel() != 0) {
                    view.setImpactMessage("Security Filter Policy Procedure " + filterProcPath + " is missing or impacted.");
                    view.setImpactLevel(4);
                    return true;
                }
            }

			// Comparing both size and containment makes this an order-free set equality check.
			boolean depsChanged = (existingDeps.size() != newDeps.size() || !existingDeps.containsAll(newDeps));

			// apply new dependencies
			if (depsChanged)
			{
				// The whole dependency list is replaced, so stale dependencies are dropped only on
				// this path.
				view.removeDependencies();
				Iterator i = newDeps.iterator();
				while (i.hasNext())
					view.addDependency((Dependency)i.next());

				if (logger.isDebug())
					logger.debug("Dependencies updated");
			}
		}

		boolean columnsChanged = false;

		// look for differences between columns and view projections
		if (info.colNames.length != view.getNumColumns())
		{
			columnsChanged = true;
			if (isExplicitlyDesigned)
			{
				String msg = "The number of columns in the design does not match the number of projections in the SQL SELECT statement.";
				if (oldImpact == 64 && msg.equals(view.getImpactMessage()))
					return false;

				view.setImpactLevel(64);
				view.setImpactMessage(msg);
				if (logger.isDebug())
					logger.debug("Design mismatch for " + view.getPath().toString());

				return true;
			}
		}
		if (!columnsChanged)
		{
			for (int i = 0; i < info.colNames.length; i++)
			{
				Column column = view.getColumn(i);
				String columnName = column.getName();
				// A null column name counts as a name mismatch.
				boolean namesEqual = columnName != null && column.getName().equals(info.colNames[i]);
				if (!namesEqual || !DataTypeComparator.equals(column.getDataType(), info.colTypes[i]))
				{
					columnsChanged = true;
					if (isExplicitlyDesigned)
					{
						String msg;
                        msg = (!namesEqual ? " name mismatch:  '" + column.getName() + "', '" + info.colNames[i] + "'" :
                               " data type mismatch:  '" + JdbcDataTypes.getBestJdbcDataTypeName(column.getDataType()) + "', '" + JdbcDataTypes.getBestJdbcDataTypeName(info.colTypes[i]) + "'");
						// Column numbers in the message are 1-based. For example, index 2 with a
						// wrong name gives "Explicit design error,  column 3 name mismatch:  'a',
						// 'b'".
						msg = "Explicit design error,  column " + (i + 1) + msg;
						if (oldImpact == 64 && msg.equals(view.getImpactMessage()))
							return false;

						view.setImpactLevel(64);
						view.setImpactMessage(msg);
						if (logger.isDebug())
							logger.debug("Design mismatch for " + view.getPath().toString());

						return true;
					}
				}
			}
		}

		if (columnsChanged)
		{
			// apply changes to columns
			view.setNumColumns(info.colNames.length);
			for (int i = 0; i < info.colNames.length; i++)
			{
				Column c = view.getColumn(i);
				c.setName(info.colNames[i]);
				c.setDataType(info.colTypes[i]);
			}
			if (logger.isDebug())
				logger.debug("Columns updated");
		}

    // check index dependencies
    if (checkIndex(repoConn, view))
    {
      if (oldImpactMessage == null || oldImpactMessage.equals(view.getImpactMessage()))
        return true;

      return false;
    }

		// fully resolve the view
		try
		{
			// The full resolve runs on a fresh parse of the query, separate from the command given
			// to TableInfo.getTableInfo.
			command = ParserImpl.parseSql(query);
			Resolver r = new ResolverImpl(repoConn);
			command.resolve(r);
		}
		catch (Exception ex)
		{
			String msg = ex.getMessage();
			if (msg == null)
				msg = "Internal error: " + ex.getClass().getName();
			// A NullPointerException cause has its stack trace appended, so the impact message
			// shows where it arose.
			if (ex.getCause() instanceof NullPointerException)
			{
				StringWriter sw = new StringWriter();
				PrintWriter ps = new PrintWriter(sw);
				ex.getCause().printStackTrace(ps);
				msg = (msg == null ? sw.toString() : msg + sw.toString());
			}

			// When the same level 32 message is already recorded, the result still reports any
			// column rewrite done above.
			if (oldImpact == 32 && msg.equals(view.getImpactMessage()))
				return columnsChanged;

			view.setImpactLevel(32);
			view.setImpactMessage(msg);
			if (logger.isDebug())
				logger.debug("Sub-view of " + view.getPath().toString() + " is impacted.");

			return true;
		}

		// check privs for cache views
		if (CacheApi.checkCachePrivs(repoConn, view))
			columnsChanged = true;

		if (checkCacheConfig(repoConn, view))
		{
			if (oldImpactMessage == null || oldImpactMessage.equals(view.getImpactMessage()))
				return true;

			return columnsChanged;
		}
		// All checks passed. A previous impact is cleared, and that clearing counts as a change.
		if (oldImpact != 0)
		{
			view.setImpactLevel(0);
			view.setImpactMessage(null);
			return true;
		}

		return columnsChanged;
    }

    /**
     * This variant records errors through impactError and adds dependencies only when
     * recomputeDependencies is set, never removing them. Helper calls that return null mean the
     * check passed and processing continues.
     */
    public static Boolean testSQLTableImpact_NEW(SQLTable view)
    {
        RepositoryConnection repoConn = view.getConnection();
        boolean recomputeDependencies = ImpactApiListenerNew.Util.recomputeDependencies(view);

        //impact levels used here:
        //  1=view newly created, not yet defined
        //  2=sql parsing error
        //  4=dependency - security filter policy procedure
        // 32=resolve error
        // 64=explicit design mismatch

		boolean isExplicitlyDesigned = false;
		Boolean b = (Boolean) view.getAttribute("explicitly.designed");
		if (b != null) isExplicitlyDesigned = b;

		String query = view.getSQL();
		if (query == null)
			return impactError(view, 1, "View is newly created and requires definition.");

		Command command;
		try
		{
			// parse
			command = ParserImpl.parseSql(query);
		}
		catch (Exception ex)
		{
            if( logger.isDebug() ) logger.debug("Cannot parse view " + view.getPath().toString());
			String msg = ex.getMessage();
			if (msg == null)
				msg = "Internal error: " + ex.getClass().getName();
			return impactError(view, 2, msg);
		}

		if (!(command instanceof QueryExpression))
		{
            if( logger.isDebug() ) logger.debug("Cannot use INSERT, UPDATE, or DELETE to define a view " + view.getPath().toString());
			String msg = "Only SELECT statements are supported.  INSERT, UPDATE, and DELETE cannot be used to define a view.";
			return impactError(view, 2, msg);
		}

		TableInfo info;
		try
		{
			// get metadata about the output of the view
			info = TableInfo.getTableInfo(repoConn, command);
		}
		catch (Exception ex)
		{
            // A first-level resolve failure is recorded as level 32 here, not 16. Dependencies are
            // added straight to the view without matching them against existing ones, and only
            // when recomputeDependencies is set.
            if( recomputeDependencies )
            {
                CollectTableRefCommonQueryExpressionVisitor v = new CollectTableRefCommonQueryExpressionVisitor();
                ((QueryExpression)command).accept(v);

                Iterator i0 = v.getTables().iterator();
                while (i0.hasNext())
                {
                    TableRef tableRef = (TableRef)i0.next();
                    Path depPath = null;
                    Dependency dep = null;
                    if (tableRef instanceof com.telrator.cdms.services.parser.Table)
                    {
                        com.telrator.cdms.services.parser.Table table = (com.telrator.cdms.services.parser.Table)tableRef;
                        if (table.hasSlashedName())
                        {
                            depPath = new Path(Path.ROOT, table.getSlashedName());
                            dep = new Dependency((short) 2, depPath, null);
                        }
                    }
                    else if ((Object)tableRef instanceof StoredProcedure)
                    {
                        StoredProcedure sp = (StoredProcedure)(Object)tableRef;
                        if (sp.hasSlashedName())
                        {
                            depPath = new Path(Path.ROOT, sp.getSlashedName());
                            dep = new Dependency((short) 3, new Path(Path.ROOT, sp.getSlashedName()), null);
                        }
                    }
                    if (dep != null)
                    {
                        if (depPath.startsWith(NamespaceConstants.PATH_DATABASES) && !depPath.equals(NamespaceConstants.PATH_SYSTEM_DATASERVICE))
                        {
                            Dependency linkDep = new Dependency((short) 9, depPath, null);
                            view.addDependency(linkDep);
                        }
                        else view.addDependency(dep);
                    }
                }
                Iterator i1 = v.getFunctionNames().iterator();
                while (i1.hasNext())
                {
                    String name = (String)i1.next();
                    FunctionMetaData [] meta = FunctionEngine.getInstance().getFunction(name);
                    boolean include = false;
                    if (meta != null)
                    {
                        for (FunctionMetaData f : meta)
                        {
                            if (f instanceof CustomFunctionMetaData)
                            {
                                include = true;
                                break;
                            }
                        }
                    }
                    else include = true;
                    if (include)
                    {
                        Path p = new Path(NamespaceConstants.PATH_SYSTEM_CUSTOM_FUNCTIONS);
                        p.append(name);
                        view.addDependency(new Dependency((short) 3, p, null));
                    }
                }
            }
			String msg = ex.getMessage();
			if (msg == null)
				msg = "Internal error: " + ex.getClass().getName();

			return impactError(view, 32, msg);
		}

        if( recomputeDependencies )
        {
		    // create new dependencies from the parsed SQL
		    for (int i : info.dependencies)
			    view.addDependency(Dependency.create(repoConn, i));
        }

        if (isExplicitlyDesigned)
		{
			Column[] columns = view.getColumns();
			List references = new ArrayList();
			for (int i = 0; i < columns.length; i++)
			{
				DataType dt = columns[i].getDataType();
        		getReferenceTypes(dt, references);
			}
			if( !references.isEmpty() )
            {
                Boolean result = checkReferenceImpact_NEW(view, references);
                // A non-null result ends the test with that value; null continues.
                if( result != null ) return result;
            }
		}
        Boolean result = addCacheDependencies_NEW(view);
        if( result != null ) return result;

		String[] filterPolicyProcPaths = RowBasedSecurityApi.getTableFilterPolicyProcPaths(view);
        for(String filterPolicyProcPath : filterPolicyProcPaths)
        {
            // Unlike the other method, the policy dependency is added to the view before the
            // check. It therefore stays even when the procedure is missing or impacted.
            if( recomputeDependencies ) view.addDependency(new Dependency((short) 3, new Path(filterPolicyProcPath)));
            // make sure filter policy exist in repository
            Resource meta = repoConn.getResource(new Path(filterPolicyProcPath), (short) 3);
            // if does not exist or is not healthy
            if (meta == null || meta.getImpactLevel() != 0)
            {
                return impactError(view, 4, "Security Filter Policy Procedure " + filterPolicyProcPath + " is missing or impacted.");
            }
        }

		boolean columnsChanged = false;
		// look for differences between columns and view projections
		if (info.colNames.length != view.getNumColumns())
		{
			columnsChanged = true;
			if (isExplicitlyDesigned)
			{
				String msg = "The number of columns in the design does not match the number of projections in the SQL SELECT statement.";
				return impactError(view, 64, msg);
			}
		}
		if (!columnsChanged)
		{
			for (int i = 0; i < info.colNames.length; i++)
			{
				Column column = view.getColumn(i);
				String columnName = column.getName();
				boolean namesEqual = columnName != null && column.getName().equals(info.colNames[i]);
				if (!namesEqual || !DataTypeComparator.equals(column.getDataType(), info.colTypes[i]))
				{
					columnsChanged = true;
					if (isExplicitlyDesigned)
					{
						String msg;
                        msg = (!namesEqual ? " name mismatch:  '" + column.getName() + "', '" + info.colNames[i] + "'" :
                               " data type mismatch:  '" + JdbcDataTypes.getBestJdbcDataTypeName(column.getDataType()) + "', '" + JdbcDataTypes.getBestJdbcDataTypeName(info.colTypes[i]) + "'");
						msg = "Explicit design error,  column " + (i + 1) + msg;
						return impactError(view, 64, msg);
					}
				}
			}
		}

		if (columnsChanged)
		{
			// apply changes to columns
			view.setNumColumns(info.colNames.length);
			for (int i = 0; i < info.colNames.length; i++)
			{
				Column c = view.getColumn(i);
				c.setName(info.colNames[i]);
				c.setDataType(info.colTypes[i]);
			}
            if( logger.isDebug() ) logger.debug("Columns updated");
		}

		// fully resolve the view
		try
		{
			command = ParserImpl.parseSql(query);
			Resolver r = new ResolverImpl(repoConn);
			command.resolve(r);
		}
		catch (Exception ex)
		{
			String msg = ex.getMessage();
			if (msg == null)
				msg = "Internal error: " + ex.getClass().getName();
			if (ex.getCause() instanceof NullPointerException)
			{
				StringWriter sw = new StringWriter();
				PrintWriter ps = new PrintWriter(sw);
				ex.getCause().printStackTrace(ps);
				msg = (msg == null ? sw.toString() : msg + sw.toString());
			}
            if( logger.isDebug() ) logger.debug("Sub-view of " + view.getPath().toString() + " is impacted.");
			return impactError(view, 32, msg);
		}

		// check privs for cache views
		CacheApi.checkCachePrivs(repoConn, view);
        return checkCacheConfig_NEW(repoConn, view);
    }

}
