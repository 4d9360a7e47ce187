package com.telrator.server.api.core;
import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.common.api.ApiResources;
import com.telrator.common.archive.ArchiveChangeInfo;
import com.telrator.common.archive.ArchiveMetadataCoderUtil;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.stats.StatisticsUtil;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;
import com.telrator.data.internal.RecordDataTypeImpl;
import com.telrator.server.qe.stats.StatisticsManager;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Definition;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Relationship;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.repository.Trigger;
import com.telrator.server.repository.internal.IdPair;
import com.telrator.server.security.AuthorizationManager;
import com.telrator.server.security.PrivilegeEntry;
import com.telrator.xml.XmlReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ArchiveMetadataCoder extends ArchiveMetadataCoderUtil {
    static Logger logger = Logger.getLogger(ArchiveMetadataCoder.class.getName());

    private static void updateMetadataPrivilege(RepositoryConnection repoConn, XmlReader reader, List messages, List privs) throws Exception {
        boolean next;
        next = reader.firstChildElement();
        while (next) {
            String elemName = reader.getName();
            // Each <metadata> child names a resource by path and type. If it does not exist, a
            // message is added and its privilege children are not read.
            if(elemName.equals("metadata")) {
                String path = reader.getAttributeValue("path");
                String sType = reader.getAttributeValue("type");

                short type = decodeType(sType);

                Resource item = repoConn.getResource(new Path(path), type);
                if ( item == null )
                {
                    // Unknown metadata item, ignore it.
                    logger.warn("Metadata (path:" + path + ", type:" + sType + ") is not existed! ");
                    addUnknownElementMessage( messages, new Path(path), elemName);
                }
                else {
                    // Privileges are appended to privs and problems to messages; nothing is
                    // applied to the repository here.
                    decodePrivileges(repoConn, reader, item, privs, messages);
                }
            }
            else {
                // Unknown element, ignore it.
                addUnknownElementMessage(messages, elemName);
            }

            next = reader.nextSiblingElement(); // next <metadata>
        }
    }

    private static void decodePrivileges(RepositoryConnection repoConn, XmlReader reader, Metadata item, List privs, List messages) throws Exception {
        boolean next = reader.firstChildElement();

        while (next) {
            String elemName = reader.getName();
            if (elemName.equals("privilege")) {
                ArchivePrivilegeCoder.decodePrivilege(repoConn, reader, elemName, item, privs, messages);
            }
            else if (elemName.equals("columns")) {
                // This recurses through decodeColumnPrivileges back into decodePrivileges. A
                // <columns> element nested under a column is rejected there because a column is
                // not a table.
                decodeColumnPrivileges(repoConn, reader, item, privs, messages);
            }
            else {
                // Unknown element, ignore it.
                addUnknownElementMessage(messages, item.getPath(), elemName);
            }
            next = reader.nextSiblingElement(); // Next <privilege> or <columns>
        }
    }

    private static void decodeColumnPrivileges(RepositoryConnection repoConn, XmlReader reader, Metadata item, List privs, List messages) throws Exception {
        boolean next;
        // column privileges only apply to tables
        if ( item.getType() != 2 )
        {
            addUnknownElementMessage(messages, item.getPath(), "columns");
            return;
        }
        Table t = (Table)item;
        next = reader.firstChildElement();
        while (next) {
            String elemName = reader.getName();
            if (elemName.equals("column")) {
                String colName = reader.getAttributeValue("name");
                if ( colName == null )
                {
                    // The lookup continues with the placeholder name, so it only resolves if the
                    // table really has a column of that name. Otherwise it is also reported as
                    // unknown.
                    colName = "UNKNOWN";
                    addMalformedMessage(messages, item.getPath(), elemName);
                }
                Column c = t.getColumn(colName);
                if ( c == null )
                {
                    // Unknown column, ignore it.
                    logger.warn("Column (table:" + t.getPath().toString() + ", colunm:" + colName + ") is not existed! ");
                    addUnknownElementMessage( messages, t.getPath().append(colName), elemName);
                }
                else {
                    decodePrivileges(repoConn, reader, c, privs, messages);
                }
            }
            else {
                // Unknown element, ignore it.
                addUnknownElementMessage(messages, item.getPath(), elemName);
            }

            next = reader.nextSiblingElement(); // next <column>
        }
    }

    private static void decodeRelationship(RepositoryConnection repoConn, XmlReader reader, Resource item, ArchiveChangeInfo changeInfo, List importIdList, Map hookMap, List messages, Map header, List privs, boolean includeSecurity, boolean includeSourceInfo, boolean includeCaching, boolean includeCachePolicy, String fileVersion, boolean reintrospectAllDatasources, Set dsReintrospectSet, boolean resourceOverwrite, boolean securityOverwrite, Set existingResources, Long changeToken, Long startChangeToken, int startCid, boolean allowDeletes, boolean generateConflictErrors, List<Integer> offlineFixIds, boolean overrideLocks, boolean ignoreLocks, Set upgradedCacheResources, List<Definition> portDefs, List<Resource> portItems, boolean allowRelationships) throws Exception
    {
        // tag is relationship
        String createString = null;
        String path = null;

        String elemName = null;
        boolean next;

        long token = 0L;
        int fileVersionInt = 1;
        try
        {
            // A missing or non-numeric file version is only logged and parsing continues as
            // version 1; the value is used only by decodeAttribute.
            fileVersionInt = Integer.parseInt(fileVersion);
        }
        catch (NumberFormatException e)
        {
            logger.log( "Unexpected file version: " + fileVersion );
        }

        path = reader.getAttributeValue( "path" );
        short type = decodeType( reader.getAttributeValue( "type" ) );
        short subtype = decodeSubtype( reader.getAttributeValue( "subtype" ) );
        token = decodeChangeToken( reader.getAttributeValue( "changeToken" ) );
        createString = reader.getAttributeValue( "create" );

        // Path, type and subtype must all resolve before anything is created; on failure one error
        // message with the raw attribute values is added and no relationship exists yet, so there
        // is nothing to clean up.
        if ( (path == null ) || (type == -1 )||(subtype == -1)) // Failed to declare a resource.
        {
            Object[] args = {
                    "<metadata>", "path", reader.getAttributeValue( "path" ), "type", reader.getAttributeValue( "type" ),
                    "subtype", reader.getAttributeValue( "subtype" )                                        };
            messages.add( new WMessage( 1, 102, -1, ApiResources.getBundleMessage( 9902001, args ) ) );
            return;
        }

        // a new relationship is created every time
        item = repoConn.createRelationship(reader.getAttributeValue("name"));

        List importDeps = new ArrayList();

        // The token is stamped only on a plain import, with no start token. USE_CHANGE_TOKEN keeps
        // the token read from the archive attribute, and any other value replaces it. When a start
        // token is set, the token is written after the concurrency check further down.
        if ( changeToken != Archive.IGNORE_CHANGE_TOKEN && startChangeToken == Archive.IGNORE_CHANGE_TOKEN )
        {
          if ( changeToken != Archive.USE_CHANGE_TOKEN )
            token = changeToken;
          item.setChangeToken(token);
        }
        List tablePrivs2 = null;

        // Process sub-elements
        next = reader.firstChildElement();
        while (next) {
            elemName = reader.getName();

            if ( elemName.equals( "security" ) )
            {
                if ( includeSecurity )
                {
                    if ( securityOverwrite )
                    {
                      // queue removal of the existing explicit privileges before importing the new ones.
                      AuthorizationManager azm = (AuthorizationManager)
                                AuthorizationManager.Provider.getInstance(new Object [0]);
                      Iterator i = azm.getExplicitResourcePrivileges(repoConn, item.getId()).iterator();
                      while(i.hasNext()) {
                          PrivilegeEntry e = (PrivilegeEntry)i.next();
                          privs.add(new PrivilegeEntry(e.resId, e.resCid, e.colId, e.memberId, 0));
                      }
                    }

                    boolean found = false;

                    tablePrivs2 = new ArrayList();

                    // tablePrivs2 collects only this element's privileges and is then appended to
                    // privs, after any removal entries queued above, so removals come before the
                    // new grants.
                    decodeSecurity( repoConn, reader, item, changeInfo, tablePrivs2, messages, found, securityOverwrite );

                    privs.addAll( tablePrivs2 );
                }
            }
            else if ( elemName.equals( "dependency" ) )
            {
                decodeDependency( reader, item, importDeps, changeInfo, messages );
            }
            else if ( elemName.equals( "attribute" ) )
            {
                decodeAttribute( reader, item, messages, includeSourceInfo, includeCaching, includeCachePolicy, fileVersionInt, header );
            }
            else
            {
                addUnknownElementMessage( messages, item.getPath(), elemName );
            }

            next = reader.nextSiblingElement();
        }

        // now resolve the namespaces for the from and to columns
        RecordDataType fromColumns = ((Relationship)item).getFromColumns();
        RecordDataType toColumns = ((Relationship)item).getToColumns();
        // The namespaces still hold the table paths as written in the archive; both ends must be
        // remapped through the relocations before the tables can be found in this repository.
        String fromTablePath = fromColumns.getNamespace();
        String toTablePath = toColumns.getNamespace();

        // do the remap namespace things
        Path fromPath = remapPath(new Path(fromTablePath), changeInfo.getRelocates(), (short) 2,
            changeInfo.getRelocateMap());
        Path toPath = remapPath(new Path(toTablePath), changeInfo.getRelocates(), (short) 2,
            changeInfo.getRelocateMap());
        Table fromTable = (fromPath != null) ? (Table)repoConn.getResource(fromPath, (short) 2) : null;
        Table toTable = (toPath != null) ? (Table)repoConn.getResource(toPath, (short) 2) : null;

        // If either end is unmapped or missing, the new relationship is deleted and not added to
        // importIdList, and no other relationship is touched.
        if ( null == fromTable || null == toTable )
        {
            // do not import the relationship if one the tables does not exist.
            item.delete();
            return;
        }

        RecordDataType fromColumnsNew = new RecordDataTypeImpl(fromTable.getName(), 4097, fromTable.getId());
        fromColumnsNew.setNamespace(fromTable.getPath().toString());
        fromColumnsNew.setSubType(fromTable.getId());
        for ( int i = 0; i < fromColumns.getNumElements(); i++ )
        {
            String fromColumnName = fromColumns.getElementName(i);
            Column fromColumnNew = fromTable.getColumn(fromColumnName);
            // A column name with no match in the target table is kept with id -1 rather than
            // dropped, so the column count and order match the archive.
            int fromColumnIdNew = (null != fromColumnNew) ? fromColumnNew.getId() : -1;
            fromColumnsNew.addElement(fromColumnName, DataTypeFactory.DATA_TYPE_STRING, fromColumnIdNew);
        }
        ((Relationship)item).setFromColumns( fromColumnsNew );

        RecordDataType toColumnsNew = new RecordDataTypeImpl(toTable.getName(), 4097, toTable.getId());
        toColumnsNew.setNamespace(toTable.getPath().toString());
        toColumnsNew.setSubType(toTable.getId());
        for ( int i = 0; i < toColumns.getNumElements(); i++ )
        {
            String toColumnName = toColumns.getElementName( i );
            Column toColumnNew = toTable.getColumn( toColumnName );
            int toColumnIdNew = (null != toColumnNew) ? toColumnNew.getId() : -1;
            toColumnsNew.addElement(toColumnName, DataTypeFactory.DATA_TYPE_STRING, toColumnIdNew);
        }
        ((Relationship)item).setToColumns(toColumnsNew);

        item.setDependencies( importDeps );

        if (allowRelationships)
        {
            //Get rid of any pre-existing relationships between the same two tables.

            Collection<IdPair> tableIds = new ArrayList<IdPair>();
            // Only the pair in from-to order is queried. The freshly created relationship is
            // skipped by id so only older ones are deleted.
            tableIds.add(new IdPair(fromTable.getId(), toTable.getId()));
            List<Relationship> rels = repoConn.getRelationshipsBetweenTables(tableIds, null);
            if (rels != null)
            {
                for ( Relationship rel : rels )
                {
                    if (rel != null && rel.getId() != item.getId())
                        rel.delete();
                }
            }
        }

        if ( logger.isDebug() )
          System.out.print(".");

        // The id is recorded before the change token check, so a relationship skipped below is
        // still listed as imported.
        importIdList.add(new Integer(item.getId()));

        if ( startChangeToken != Archive.IGNORE_CHANGE_TOKEN )
        {
          // do not replace an item that was changed after the import started
          if ( item.isDirty() && item.isChangeTokenNewer(startChangeToken) )
          {
            messages.add( new WMessage(1, 123, -1,
               ApiResources.getBundleMessage( 9901456, new Object[] {item.getPath().toString()}) ) );
            // Returning here skips both the token restore and the delete at the end of the method.
            return;
          }
        }

        if ( startChangeToken != Archive.IGNORE_CHANGE_TOKEN )
        {
            // restore the change token
            item.setChangeToken(changeToken);
        }

        // With relationships disabled, the relationship is still fully built and recorded and only
        // deleted at the end.
        if (!allowRelationships)
            item.delete();
    }

    /**
     * First upgrade pass, run per resource. Tables and columns only lose the old attributes. Data
     * sources with the old setting on and statistics triggers are queued by id in offlineFixIds
     * for upgradeStatisticsPhaseII. Queued data sources keep their old attributes, because the
     * second pass reads them.
     */
    private static void upgradeStatisticsPhaseI(Resource item, List messages, List<Integer> offlineFixIds) throws Exception
    {
        switch( item.getType() )
        {
            case 2:
            {
                if ( item.getAttribute( "offline_attribute_filename" ) == null )
                {
                    // if this table has no old statistics attribute, ignore it
                    return;
                }

                item.clearAttribute( "offline_attribute_filename" );

                // remove the attribute from the nested resources too
                Iterator iter = item.getAttributeNames();
                while (iter != null && iter.hasNext())
                {
                    String attrName = (String) iter.next();
                    if ( attrName != null && attrName.endsWith(":offline_attribute_filename") )
                        item.clearAttribute(attrName);
                }
            }
            break;

            case 5:
            {
                // statistics
                if ( item.getAttribute( "offline_attribute_filename" ) != null )
                {
                    item.clearAttribute( "offline_attribute_filename" );
                }
            }
            break;

            case 8:
            {
                // Data sources with old statistics enabled are upgraded in a second pass,
                // the others just lose the old attributes.
                Boolean b = (Boolean) item.getAttribute( "offlineEnabled" );
                if ( b != null && b )
                {
                    offlineFixIds.add(item.getId());
                    break;
                }
                item.clearAttribute( "offlineEnabled" );
                item.clearAttribute( "offlineDuration" );
                item.clearAttribute( "offlineResources" );
            }
            break;

            case 12:
            {
                // Non-statistics triggers are not queued and are left unchanged.
                if ("STATISTICS".equals(((Trigger)item).getActionType()))
                {
                    offlineFixIds.add(item.getId());
                }
                else
                {
                    // Only for statistics triggers, skip to next resource.
                    return;
                }
            }
            break;

            default:
            {
                return;
            }
        }
    }

    static void upgradeStatisticsPhaseII(RepositoryConnection repoConn, List<Integer> offlineFixIds, List messages, ArchiveChangeInfo changeInfo) throws Exception
    {
        // The second pass
        for( int id : offlineFixIds )
        {
            Resource r = repoConn.getResource( id );
            if ( r == null )
            {
                logger.log( "Could not find resource (metaId=" + id + ").  Skipping statistics config upgrade" );
                continue;
            }
            upgradeStatistics( r, messages, changeInfo );
        }
    }

    private static void upgradeStatistics(Resource item, List messages, ArchiveChangeInfo changeInfo) throws Exception
    {
        switch( item.getType() )
        {
            case 8:
            {
                upgradeStatisticsDataSource( item, messages, changeInfo );
            }
            break;

            case 12:
            {
                upgrageStatisticsTrigger( (Trigger) item, messages, changeInfo );
            }
            break;

            default:
            {
                // We shoudn't get here.
                logger.log("Unexpected resource type in upgradeStatistics(): " + item.getPath(), new Exception());
            }
            break;
        }
    }

    private static void upgrageStatisticsTrigger(Trigger item, List messages, ArchiveChangeInfo changeInfo) throws Exception
    {
        if (!"STATISTICS".equals(item.getActionType()))
        {
            // statistics only, otherwise we skip
            return;
        }

        Map actionMap = item.getActionDefinition();

        String datasourcePath = null;

        if (actionMap != null)
        {
            datasourcePath = (String) actionMap.get("PATH");
        }

        // A trigger with no action definition or no PATH entry cannot be upgraded, so it is
        // deleted after a message is added.
        if (datasourcePath == null || actionMap == null)
        {
            Object[] args = {
                    item.getPath()
            };
            messages.add(
                    new WMessage(3, 452, -1,
                    ApiResources.getBundleMessage(4302091, args)));

            item.delete();
            return;
        }

        // Only the relocations are applied here; a null relocate map is passed.
        Path dsPath = ArchiveMetadataCoderUtil.remapPath(new Path(datasourcePath), changeInfo.getRelocates(),
                (short) 8, null);

        // the target data source has to exist and be enabled for statistics
        Metadata targetDatasource = item.getConnection().getResource(dsPath, (short) 8);

        if ( null == targetDatasource )
        {
            Object[] args = {
                    item.getPath(), dsPath
            };
            messages.add(
                new WMessage( 3, 452, -1,
                    ApiResources.getBundleMessage(4302092, args)));

            item.delete();
            return;
        }

        // The trigger may be upgraded before or after its data source. If the data source was
        // already upgraded, offlineEnabled is gone but the stats-configured flag is set, so
        // isDataSourceStatsEnabled still returns true.
        if (!isDataSourceStatsEnabled(targetDatasource))
        {
            Object[] args = {
                    item.getPath(), dsPath
            };
            messages.add(
                new WMessage( 3, 452, -1,
                    ApiResources.getBundleMessage(4302093, args)));

            item.delete();
            return;
        }

        // point the trigger at the remapped data source path
        Map<String, String> newActionMap = new HashMap<String, String>();
        newActionMap.put("PATH", dsPath.toString());

        item.setActionDefinition(newActionMap);
    }

    /**
     * The old attributes are read before being cleared at the end. They are cleared even when the
     * old setting was off or missing.
     */
    private static void upgradeStatisticsDataSource(Resource item, List messages, ArchiveChangeInfo changeInfo) throws Exception
    {
        // Map the old statistics settings of the data source onto the current statistics configuration.
        Boolean b = (Boolean) item.getAttribute( "offlineEnabled" );
        if ( b != null && b )
        {
            // if old statistics is enabled for this datasource, the current
            // statistics must be enabled, too.
            StatisticsApi.setDataSourceStatsConfigured(item, true);
            StatisticsApi.setDataSourceStatsUseEnabled(item, true);

            Integer timeoutMin = (Integer) item.getAttribute( "offlineDuration" );
            // A null, zero or negative duration leaves the current maximum time unchanged.
            if ( timeoutMin != null && timeoutMin > 0)
            {
                StatisticsApi.setDataSourceStatsMaxTime(item, timeoutMin);
            }

            // Traverse the resource list
            Set<String> resourceTable = new HashSet<String>();
            List offlineResourcs =
                    (List) item.getAttribute( "offlineResources" );
            // An empty list is treated like a missing one. The table default becomes 1, so every
            // table is included, instead of 0 with only the listed resources configured.
            if (offlineResourcs != null && offlineResourcs.size() > 0) {
                // If resource is specified, then the new default is No
                StatisticsApi.setDataSourceStatsTableDefault(item,
                        0);
                for( Object path : offlineResourcs ) {
                    configResourceStats((String)path, item.getConnection(), resourceTable,
                            messages, changeInfo);
                }
            }
            else {
                // New default is Yes
                StatisticsApi.setDataSourceStatsTableDefault(item,
                        1);
            }
        }

        // Remove old toggle attributes
        item.clearAttribute( "offlineEnabled" );
        item.clearAttribute( "offlineDuration" );
        item.clearAttribute( "offlineResources" );
    }

    private static void configResourceStats(
            final String path, RepositoryConnection repoConn, Set<String> resourceTable,
            List messages, ArchiveChangeInfo changeInfo) throws Exception
    {
        // Don't configure a resource twice.
        if (resourceTable.contains(path)) {
            messages.add(new WMessage(2,
                    453,
                    -1,
                    ApiResources.getBundleMessage(4602094,
                            new Object[]{path})
            ));
            return;
        }

        Metadata r = getMetadataFromPath(repoConn, path, messages, changeInfo);

        if (r == null) {
            messages.add(new WMessage(2,
                    453,
                    -1,
                    ApiResources.getBundleMessage(
                            4602095,
                            new Object[]{path})
            ));
            return;
        }

        // Mark this resource so that we don't configure it twice.
        resourceTable.add(path);
        switch(r.getType()) {
            case 1:
                // configure every table within the container
                for (Table t : StatisticsApi.getTablesInContainer(r)) {
                    configTable(t, messages);
                }
                break;

            case 2:
                // Table are always configured and always enabled
                configTable(r, messages);
                break;

            case 5:
                // Column configuration only matters if parent
                // table is enabled for statistics
                StatisticsApi.setTableStatsGatherEnabled(r.getParent(),
                        1);
                configColumn((Column)r, messages);
                break;

            case 8:
                // the tables of the datasource default to being configured
                StatisticsApi.setDataSourceStatsTableDefault(r,
                        1);
                break;

            default:
                // We shoudn't get here
                logger.log("Unexpected resource type + " + path, new Exception());
        }
    }

    private static boolean isDataSourceStatsEnabled(Metadata ds)
    {
        // enabled by the old statistics attribute or by the current statistics configuration
        Boolean b = (Boolean) ds.getAttribute("offlineEnabled");
        if ( b != null && b )
        {
            return true;
        }
        return StatisticsApi.isDataSource(ds)
           && StatisticsApi.isDataSourceStatsConfigured(ds);
    }

    private static void configTable(Metadata r, List messages)
    {
        StatisticsApi.setTableStatsGatherEnabled(r, 1);
        for(Column c : StatisticsManager.getColumnsInTable(r))
            configColumn(c, messages);
    }

    private static void configColumn(Column c, List messages)
    {
        // The first supported flag set for the column's data type is used. An empty array from
        // getSupportedStatsColumnFlags would throw here.
        StatisticsApi.setColumnConfig(c,
                StatisticsUtil.getSupportedStatsColumnFlags(c.getDataType())[0]);
    }


    /**
     * Get the Metadata object at a path, after remapping the path with the relocations in changeInfo.
     * The path is looked up as a table, a data source, a container and finally as a column
     * of a table.
     *
     * @param repoConn Repository connection
     * @param pathString The path of the resource
     * @param messages List of response messages
     * @param changeInfo The archive change info holding the relocations
     * @return the metadata object at given path, or null if anything wrong.
     * @throws Exception
     */
    private static Metadata getMetadataFromPath(RepositoryConnection repoConn, String pathString,
                                                List messages, ArchiveChangeInfo changeInfo) throws Exception
    {
        Path path = new Path(pathString);
        // Type 0 is passed to remapPath, so the relocations are applied without naming a resource
        // type. The lookups below then try each type.
        Path newPath = ArchiveMetadataCoderUtil.remapPath(path, changeInfo.getRelocates(), (short) 0, null);

        if (newPath == null)
        {
            return null;
        }
        path = newPath;

        Resource resource = null;

        // The lookup order matters when several resource types share a path: table first, then
        // data source, then container.
        resource = repoConn.getResource(path, (short) 2, false);
        if(resource != null)
            return resource;

        resource = repoConn.getResource(path, (short) 8, false);
        if(resource != null)
            return resource;

        resource = repoConn.getResource(path, (short) 1, false);
        if(resource != null)
            return resource;

        String tableString = path.getParent();
        if(tableString != null)
        {
            // The column fallback applies only when the parent path is a table. Otherwise null is
            // returned without the debug message.
            resource = repoConn.getResource(new Path(tableString), (short) 2, false);
            if(resource == null)
            {
                return null;
            }

            Table table = (Table) resource;
            List columns = table.getChildren((short) 5);
            if ( columns != null )
                for(int i=0; i< columns.size(); i++)
                {
                    Column column = (Column) columns.get(i);
                    // Column names are compared case-insensitively and the first match wins.
                    if(column.getName().equalsIgnoreCase(path.getName()))
                    {
                        return column;
                    }
                }
        }
        if(logger.isDebug())
        {
            logger.debug("The resource " + pathString + " is not a valid resource type for statistics gathering");
        }
        return null;
    }

    /**
     * Get the parent container for the given path.
     *
     *
     * @param repoConn Repository connection
     * @param p Path for the resource
     * @param messages List of response messages
     * @param createParents If true parent containers will be created if they do not exist.
     * @return parent container
     * @throws Exception
     */
    public static Container getParentContainer(RepositoryConnection repoConn, Path p,
                List messages, boolean createParents) throws Exception
    {
        Container container = null;
        Path parentPath = p.getParentPath();

        // A data source is accepted as a parent when no container exists at the parent path.
        container = (Container)repoConn.getResource(parentPath, (short) 1);

        if ( container == null )
        {
            container = (Container)repoConn.getResource(parentPath, (short) 8);
        }

        if ( container == null )
        {
            // Missing user spaces and user folders under /users are never created, even when
            // createParents is true. They only produce an error message and null.
            if ( (parentPath.getNumParts() == 2) && parentPath.getPart(0).equals("users") )
            {
                // the parent is a missing user space /users/<domain>, report it as such
                messages.add(new WMessage(1, 110,
                    -1, ApiResources.getBundleMessage(9902005,
                    new Object[]{parentPath.getPart(1)})));
                return null;
            }
            else if ( (parentPath.getNumParts() == 3) && parentPath.getPart(0).equals("users") )
            {
                // the parent is a missing user folder /users/<domain>/<user>, report it as such
                messages.add(new WMessage(1, 111,
                    -1, ApiResources.getBundleMessage(9902006,
                    new Object[]{parentPath.getPart(2), parentPath.getPart(1)})));
                return null;
            }
            else if (createParents)
            {
                // The recursion creates missing ancestors from the top down. If any ancestor
                // cannot be found or created, null propagates up with that ancestor's message
                // already added.
                Container parentContainer = getParentContainer(repoConn, parentPath, messages, createParents);
                if ( parentContainer != null )
                {
                    container = (Container)parentContainer.createMetadata(parentPath.getPart(parentPath.getNumParts()-1),
                        (short) 1, (short) -10);
                }
            }
        }

        if ( container != null )
        {
            // This extra lookup runs only for a container with a non-zero cid, and its result is
            // discarded.
            if ( container.getCid() != 0 )
            {
                repoConn.getResource(p.getParentPath(), (short) 32001, 2);
            }
        }

        return container;
    }

}
