package com.telrator.cdms.webapi.support;

import com.telrator.cdms.services.parser.CollectColumnsSelectableVisitor;
import com.telrator.cdms.services.parser.CollectTableRefQueryExpressionVisitor;
import com.telrator.cdms.services.parser.Command;
import com.telrator.cdms.services.parser.IUDCommand;
import com.telrator.cdms.services.parser.ParserException;
import com.telrator.cdms.services.parser.ParserImpl;
import com.telrator.cdms.services.parser.ParserUtil;
import com.telrator.cdms.services.parser.QueryExpression;
import com.telrator.cdms.services.parser.Resolver;
import com.telrator.cdms.services.parser.ResolverImpl;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.SqlParser;
import com.telrator.cdms.services.parser.StoredProcedure;
import com.telrator.cdms.services.parser.TableRef;
import com.telrator.common.CompositeException;
import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.graphnode.GraphNode;
import com.telrator.common.graphnode.GraphRelationType;
import com.telrator.common.repository.Path;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.core.CacheApi;
import com.telrator.server.api.core.ResourceApi;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.Parameter;
import com.telrator.server.repository.Procedure;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.SQLProcedure;
import com.telrator.server.repository.SQLTable;
import com.telrator.server.repository.Table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class for creating dependency graphs. Includes utilities for creating projection/annotation trees and creating
 * graphs for anonymous SQL blobs.
 */
public final class DependencyReporter {

    /**
     * Property keys shared by every node this class builds; readers of GraphNode.getProperties()
     * look values up by these exact strings, so renaming one changes what consumers of the graph
     * see.
     */
    public static final String PROPERTY_NAME = "Name"; //$NON-NLS-1$
    public static final String PROPERTY_ANNOTATION = "Annotation"; //$NON-NLS-1$
    public static final String PROPERTY_SQL = "SQL"; //$NON-NLS-1$
    public static final String PROPERTY_PROJECTION = "Projection"; //$NON-NLS-1$
    public static final String PROPERTY_DATA_TYPE = "Data Type"; //$NON-NLS-1$

    /**
     * Static utility class; it is never instantiated.
     */
    private DependencyReporter() {
    }

    /**
     * Create a full dependency graph for the given metadata. WARNING: This may be a large graph for large, deep
     * metadata dependency structures.
     *
     * @see com.telrator.common.graphnode.GraphNode
     * @param repoConn
     *            Repository connection
     * @param metadataid
     *            metadata ID to create graph for
     * @param depth
     *            number of levels deep to generate. pass Integer.MAX_VALUE value for unbounded depth.
     * @return returns GraphNode object that contains the full dependency tree.
     * @throws CompositeException
     *             something bad happened during generation.
     */
    public static GraphNode fetchDependencyGraph(
        RepositoryConnection repoConn,
        int metadataid,
        int depth) throws CompositeException {
        // A null result from getResource is passed on unchanged, and the overload then returns
        // null.
        Resource resource = repoConn.getResource(metadataid);
        return fetchDependencyGraph(repoConn, resource, depth, false);
    }

    /**
     * Create full dependency graph for the given metadata. WARNING: This may be a large graph for large, deep metadata
     * dependency structures.
     *
     * @see com.telrator.common.graphnode.GraphNode
     * @param repoConn
     *            Repository connection
     * @param resource
     *            metadata object instance
     * @param depth
     *            number of levels deep to generate graph. pass Integer.MAX_VALUE value for unbounded depth.
     * @param dependencyOnly
     *            true will only collect the resources used by the given resource and skip the resources that
     *            depend on it.
     * @return returns GraphNode object that contains the full dependency tree, or null if resource is null.
     * @throws CompositeException
     *             something bad happened during generation.
     */
    public static GraphNode fetchDependencyGraph(
        RepositoryConnection repoConn,
        Resource resource,
        int depth,
        boolean dependencyOnly) throws CompositeException {
        if (resource == null) {
            return null;
        }
        GraphNode node;
        List<GraphNode> dependencies;
        Iterator<GraphNode> iter;

        // create the root node for this entity
        node = createGraphNodeForResource(repoConn, resource, true);
        // determine its immediate dependencies
        dependencies = fetchDependencyGraphNodes(repoConn, resource.getPath(), resource.getType(), depth);
        // iterate over them
        iter = dependencies.iterator();
        // The flags are set only inside the loop, so an empty list leaves the root's
        // discoverable-dependency flag unset. Each child is marked as having a dependent because
        // the root depends on it.
        while (iter.hasNext()) {
            GraphNode dependencyNode = iter.next();
            node.addRelatedNode(GraphRelationType.RELATION_DEPENDENCY, dependencyNode);
            node.setHasDiscoverableRelation(GraphRelationType.RELATION_DEPENDENCY, true);
            dependencyNode.setHasDiscoverableRelation(GraphRelationType.RELATION_DEPENDENT, true);
        }
        // now do the same for its dependents and add them to the root node
        if (!dependencyOnly) { // but only do it if we have not been told to just use the dependencies
            dependencies = fetchDependentGraphNodes(repoConn, resource.getPath(), resource.getType(), depth);
            iter = dependencies.iterator();
            while (iter.hasNext()) {
                GraphNode dependencyNode = iter.next();
                node.addRelatedNode(GraphRelationType.RELATION_DEPENDENT, dependencyNode);
                node.setHasDiscoverableRelation(GraphRelationType.RELATION_DEPENDENT, true);
                dependencyNode.setHasDiscoverableRelation(GraphRelationType.RELATION_DEPENDENCY, true);
            }
        }
        return node;
    }

    /**
     * Append the immediate set of dependencies for the given resource. This will flag each node as to whether or not it
     * itself has dependencies that it can navigate. The data source the resource belongs to, if any, is added as well.
     */
    public static List fetchDependencyGraphNodes(
        RepositoryConnection repoConn,
        Path path,
        short type,
        int depth) throws CompositeException {
        // Any failure from getUsedResources yields an empty list. A lookup error therefore looks
        // the same as having no dependencies, and the data source lookup below is skipped as well.
        List dependencyNodes = new ArrayList();
        List dependencies = null;
        try {
            dependencies = ResourceApi.getUsedResources(repoConn, path, type);
        } catch (Exception ex) {
            return dependencyNodes;
        }
        Iterator iter = dependencies.iterator();
        while (iter.hasNext()) {
            Object dependency = iter.next(); // it can be one of two types

            String dependencyAnnotation = null;
            String dependencySql = null;

            short dependencyType;
            short dependencySubType;
            Path dependencyPath;
            Metadata dependencyMeta = null;

            // A Dependency entry carries only a type and a path: its subtype is 0, and it gets no
            // annotation, SQL, projections or cache properties. Any element that is not a
            // Dependency must be a Metadata, or the cast throws ClassCastException.
            if (dependency instanceof Dependency) {
                Dependency dep = (Dependency) dependency;
                dependencyType = dep.getType();
                dependencySubType = 0;
                dependencyPath = dep.getPath();
            } else {
                dependencyMeta = (Metadata) dependency;
                dependencyType = dependencyMeta.getType();
                dependencySubType = dependencyMeta.getSubType();
                dependencyPath = dependencyMeta.getPath();
                dependencyAnnotation = dependencyMeta.getAnnotation();
                if (dependencyMeta instanceof SQLTable) {
                    dependencySql = ((SQLTable) dependencyMeta).getSQL();
                } else if (dependencyMeta instanceof SQLProcedure) {
                    dependencySql = ((SQLProcedure) dependencyMeta).getSQL();
                }
            }
            GraphNode node = new GraphNode();
            node.setType(dependencyType);
            node.setSubType(dependencySubType);
            node.setDisplayName(dependencyPath.toString());
            node.getProperties().put(PROPERTY_NAME, dependencyPath.toString());

            if (dependencyAnnotation != null) {
                node.getProperties().put(PROPERTY_ANNOTATION, dependencyAnnotation);
            }
            // Only SQLTable and SQLProcedure entries supply SQL, so only they get a SQL property
            // and projection nodes.
            if (dependencySql != null) {
                node.getProperties().put(PROPERTY_SQL, dependencySql);
                fillInSqlProjections(repoConn, node, dependencyMeta, dependencySql);
            }
            if (dependencyMeta != null) {
                setCacheAttributes(dependencyMeta, node);
            }
            // Depth 0 returns only the immediate nodes with no flags. Depth 1 also fetches one
            // more level, but only to set the discoverable flag. Depth 2 attaches that level, and
            // so on. For example, depth 2 gives root -> A -> B, and B is flagged if it has
            // dependencies of its own.
            if (depth > 0) {
                List childDeps = fetchDependencyGraphNodes(repoConn, dependencyPath, dependencyType, depth - 1);
                // childDeps includes the data source node appended at the end of the recursive
                // call. A dependency with no used resources but a type-8 ancestor is therefore
                // still flagged as discoverable.
                node.setHasDiscoverableRelation(GraphRelationType.RELATION_DEPENDENCY, !childDeps.isEmpty());
                if (depth > 1) {
                    Iterator childIter = childDeps.iterator();
                    while (childIter.hasNext()) {
                        GraphNode childNode = (GraphNode) childIter.next();
                        node.addRelatedNode(GraphRelationType.RELATION_DEPENDENCY, childNode);
                        childNode.setHasDiscoverableRelation(GraphRelationType.RELATION_DEPENDENT, true);
                    }
                }
            }
            dependencyNodes.add(node);
        }
        // The data source node goes after all used resources. It is never recursed into and
        // carries no SQL or cache properties.
        GraphNode dsNode = getDataSourceDependency(repoConn, path, type);
        if (dsNode != null) {
            dependencyNodes.add(dsNode);
        }
        return dependencyNodes;
    }

    /**
     * Returns null when the ancestor lookup fails or no ancestor has type 8. Only the first type-8
     * ancestor, in the order getAncestorResources returns them, is used.
     */
    protected static GraphNode getDataSourceDependency(RepositoryConnection repoConn, Path path, short type) {
        List ancestors = null;
        try {
            ancestors = ResourceApi.getAncestorResources(repoConn, path, type);
        } catch (Exception ex) {
            return null;
        }
        Metadata dataSource = null;
        Iterator ancestorIter = ancestors.iterator();
        while (ancestorIter.hasNext()) {
            Metadata ancestor = (Metadata) ancestorIter.next();
            // the first data source ancestor
            if (ancestor.getType() == 8) {
                dataSource = ancestor;
                break;
            }
        }
        if (dataSource == null) {
            return null;
        }
        GraphNode dataSourceNode = new GraphNode();
        dataSourceNode.setType(dataSource.getType());
        dataSourceNode.setSubType(dataSource.getSubType());
        dataSourceNode.setDisplayName(dataSource.getPath().toString());
        dataSourceNode.getProperties().put(PROPERTY_NAME, dataSource.getPath().toString());
        if (dataSource.getAnnotation() != null) {
            dataSourceNode.getProperties().put(PROPERTY_ANNOTATION, dataSource.getAnnotation());
        }
        return dataSourceNode;
    }

    /**
     * Collects the immediate dependent structures of the given metadata path/type. The generated graph is similar to
     * that returned by fetchDependencyGraphNodes.
     */
    public static List fetchDependentGraphNodes(
        RepositoryConnection repoConn,
        Path path,
        short type,
        int depth) throws CompositeException {
        // A failure from getDependentResources yields an empty list, which is indistinguishable
        // from having no dependents.
        List dependentNodes = new ArrayList();
        List dependents = null;
        try {
            dependents = ResourceApi.getDependentResources(repoConn, path, type);
        } catch (Exception ex) {
            return dependentNodes;
        }
        Iterator iter = dependents.iterator();
        while (iter.hasNext()) {
            // Every dependent must be a Resource, otherwise the cast throws. There is no
            // Dependency branch here, so every node gets a subtype, an annotation and cache
            // properties.
            Resource dependent = (Resource) iter.next();
            Path dependentPath = dependent.getPath();
            short dependentType = dependent.getType();
            short dependentSubType = dependent.getSubType();
            String dependentAnnotation = null;
            String dependentSql = null;

            dependentAnnotation = dependent.getAnnotation();
            if (dependent instanceof SQLTable) {
                dependentSql = ((SQLTable) dependent).getSQL();
            } else if (dependent instanceof SQLProcedure) {
                dependentSql = ((SQLProcedure) dependent).getSQL();
            }

            GraphNode node = new GraphNode();
            node.setType(dependentType);
            node.setSubType(dependentSubType);
            node.setDisplayName(dependentPath.toString());
            node.getProperties().put(PROPERTY_NAME, dependentPath.toString());
            if (dependentAnnotation != null) {
                node.getProperties().put(PROPERTY_ANNOTATION, dependentAnnotation);
            }

            setCacheAttributes(dependent, node);
            if (dependentSql != null) {
                node.getProperties().put(PROPERTY_SQL, dependentSql);
                fillInSqlProjections(repoConn, node, dependent, dependentSql);
            }
            // This follows the same depth rule as fetchDependencyGraphNodes, but along dependents.
            // No data source node is added on this side.
            if (depth > 0) {
                List childDeps = fetchDependentGraphNodes(repoConn, new Path(dependentPath), dependentType, depth - 1);
                node.setHasDiscoverableRelation(GraphRelationType.RELATION_DEPENDENT, !childDeps.isEmpty());
                if (depth > 1) {
                    Iterator childIter = childDeps.iterator();
                    while (childIter.hasNext()) {
                        GraphNode childNode = (GraphNode) childIter.next();
                        node.addRelatedNode(GraphRelationType.RELATION_DEPENDENT, childNode);
                        childNode.setHasDiscoverableRelation(GraphRelationType.RELATION_DEPENDENCY, true);
                    }
                }
            }
            dependentNodes.add(node);
        }
        return dependentNodes;
    }

    /**
     * Generate projection graph for the given SQL blob. The projections have annotations based on a 1:1 plaussable
     * mapping with the containing metadata's output. In any case, the annotations of any columns that are directly
     * connected to the projection are concatenated and shown as the projection's annotation.
     *
     * @param repoConn
     *            repository connection
     * @param node
     *            GraphNode containing the SQL blob property
     * @param meta
     *            Resource object associated with the SQL blob
     * @param sql
     *            SQL blob
     */
    protected static void fillInSqlProjections(
        RepositoryConnection repoConn,
        GraphNode node,
        Metadata meta,
        String sql) {
        // Everything here sits inside one catch-all. A failure at any step stops adding
        // projections, keeps those already attached to node, and never reaches the caller.
        try {
            Command command = null;
            SqlParser parser = ParserImpl.getParser(sql);
            command = parser.start_rule();

            Resolver resolver = new ResolverImpl(repoConn);

            int security = 9;

            resolver.setTableSecurity(security);
            resolver.setColumnSecurity(security);
            resolver.setProcedureSecurity(5);

            // Statements other than queries yield no projections. The parse above still runs
            // first, so a parse error is also swallowed here.
            if (!(command instanceof QueryExpression)) {
                // If its not a select query - well, then that's it, there is no information on projections to be found.
                return;
            }

            QueryExpression query = (QueryExpression) command;

            // resolve the query without expanding procedures or views
            query.setExpandProcedures(false);
            // resolve must run before the visitor, because the visitor reads the metadata ids that
            // resolution fills in.
            query.setExpandViewSetting(-1);
            query.resolve(resolver);

            CollectTableRefQueryExpressionVisitor visitor = new CollectTableRefQueryExpressionVisitor(repoConn);
            query.accept(visitor);

            int selectListSize = query.selectableSize();
            Selectable[] array = query.getSelectables();
            // One column visitor is reused for every selectable. The reset at the bottom of the
            // loop keeps each projection's columns separate.
            CollectColumnsSelectableVisitor collectColumnVisitor = new CollectColumnsSelectableVisitor();

            // build one projection node per selectable, with annotations taken from the matching columns
            for (int i = 0; i < selectListSize; i++) {
                // Selectable i is paired by position with parameter or column i of meta. When the
                // counts differ, any exception from that lookup ends projection filling through
                // the catch below.
                List list = visitor.getSelectableColumn(i);
                String name = array[i].getProjectionName();
                String annotation = null;
                String datatypeName = null;
                // collect the annotations from matching columns if you can. There is no guarantee that you can do this.
                // there does have to be a 1:1 relationship between the projection and a column on the containing object.
                if (meta != null) {
                    // The annotation and data type come from the containing resource when its type
                    // is 3 or 2. In every other case the data type comes from the resolved
                    // selectable.
                    if (meta.getType() == 3) {
                        Parameter param = ((Procedure) meta).getParameter(i);
                        annotation = param.getAnnotation();
                        datatypeName = JdbcDataTypes.getBestJdbcDataTypeName(param.getDataType());
                    } else if (meta.getType() == 2) {
                        Column col = ((Table) meta).getColumn(i);
                        annotation = col.getAnnotation();
                        datatypeName = JdbcDataTypes.getBestJdbcDataTypeName(col.getDataType());
                    } else {
                        datatypeName = JdbcDataTypes.getBestJdbcDataTypeName(array[i].getDataType());
                    }
                } else {
                    datatypeName = JdbcDataTypes.getBestJdbcDataTypeName(array[i].getDataType());
                }

                GraphNode projection = new GraphNode();
                projection.setDisplayName(name);
                projection.getProperties().put(PROPERTY_NAME, name);
                projection.setType((short) 5);
                Iterator iterator = list.iterator();
                StringBuffer buffer = new StringBuffer();
                while (iterator.hasNext()) {
                    Selectable selectable = (Selectable) iterator.next();
                    buffer.append(selectable.toString());
                    buffer.append('\n');
                    collectColumnVisitor.visit(selectable);
                }
                // Each source selectable is written on its own line, and trim drops the final
                // newline, e.g. "a.x\nb.y".
                projection.getProperties().put(PROPERTY_PROJECTION, buffer.toString().trim());
                projection.getProperties().put(PROPERTY_DATA_TYPE, datatypeName);

                com.telrator.cdms.services.parser.Column[] columns = collectColumnVisitor.getColumns();
                // Column annotations are appended, each followed by a newline, and are not
                // trimmed. With no positional annotation, "id" and "key" give "id\nkey\n". With
                // positional annotation "Order id", the first column adds "id\n" straight after
                // it, giving "Order idid\n".
                for (int c = 0; c < columns.length; c++) {
                    // lookup the column and see if it has an annotation. If so - collect them as annotations on this
                    // projection.
                    Resource resource = repoConn.getResource(columns[c].getMetadataId());
                    if (resource != null) {
                        String annot = resource.getAnnotation();
                        if (annot != null) {
                            if (annotation == null) {
                                annotation = "";  //$NON-NLS-1$
                            }
                            annotation = annotation + annot + '\n';
                        }
                    }
                    // now add the related resource in as a child node
                    TableRef ref = columns[c].getTableRef();
                    // Columns whose table ref is neither a Table nor a StoredProcedure keep -1 and
                    // add no child node.
                    int metaId = -1;
                    if (ref instanceof com.telrator.cdms.services.parser.Table) {
                        metaId = ((com.telrator.cdms.services.parser.Table) ref).getMetadataId();
                    } else if (ref instanceof StoredProcedure) {
                        metaId = ((StoredProcedure) ref).getMetadataId();
                    }
                    if (metaId >= 0) {
                        Resource refResource = repoConn.getResource(metaId);
                        // Child nodes are built without projections, so projection filling does
                        // not recurse into referenced resources.
                        GraphNode refNode = createGraphNodeForResource(repoConn, refResource, false);
                        projection.addRelatedNode(GraphRelationType.RELATION_CHILD, refNode);
                    }
                }
                if (annotation != null) {
                    projection.getProperties().put(PROPERTY_ANNOTATION, annotation);
                }
                node.addRelatedNode(GraphRelationType.RELATION_PROJECTION, projection);
                // Without this reset, each later projection would also report the columns of every
                // earlier one.
                collectColumnVisitor.reset();
            }
        } catch (Exception ex) {
            // if something does not work - we can't include annotations on the children. We do not fail the overall
            // generation of the graph. We just want to report what we can.
        }
    }

    /**
     * Cache keys are written only when a cache is configured. A missing key means no cache, and
     * "false" is never stored for cacheConfigured.
     */
    private static void setCacheAttributes(Metadata m, GraphNode node) {
        boolean cacheConfigured = CacheApi.isCacheConfigured(m);
        if (cacheConfigured) {
            node.getProperties().put("cacheConfigured", Boolean.toString(cacheConfigured));
            node.getProperties().put("cacheEnabled", Boolean.toString(CacheApi.isCacheEnabled(m)));
            node.getProperties().put("cacheStorageType", CacheApi.getStorageType(m));
            node.getProperties().put("cacheExpiration", Long.toString(CacheApi.getCacheExpiration(m)));
            node.getProperties().put("cacheClearRule", CacheApi.getCacheClearRule(m));
        }
    }

    /**
     * @param repoConn
     *            repository connection
     * @param resource
     *            Resource object to create the graph node from.
     * @param fillProjections
     *            whether to add projection nodes for SQL based resources.
     */
    protected static GraphNode createGraphNodeForResource(
        RepositoryConnection repoConn,
        Resource resource,
        boolean fillProjections) {
        // resource must not be null; it is dereferenced immediately.
        String annotation = resource.getAnnotation();
        Path path = resource.getPath();
        List list = path.getParts();
        String displayname = ParserUtil.toPath(list);
        GraphNode node;
        String sql = null;

        node = new GraphNode();
        node.setType(resource.getType());
        node.setSubType(resource.getSubType());
        node.setDisplayName(displayname);
        node.getProperties().put(PROPERTY_NAME, displayname);
        // Only nodes built here carry the repository id; the fetch*GraphNodes methods do not set
        // it.
        node.setId(resource.getId());
        if (annotation != null) {
            node.getProperties().put(PROPERTY_ANNOTATION, annotation);
        }
        setCacheAttributes(resource, node);
        // SQL table and SQL procedure subtypes
        switch (resource.getSubType()) {
            // The subtype alone decides the cast. A resource with subtype -121 that is not an
            // SQLTable throws ClassCastException, and likewise -112 for SQLProcedure. This happens
            // outside any catch.
            case -121:
                sql = ((SQLTable) resource).getSQL();
                break;
            case -112:
                sql = ((SQLProcedure) resource).getSQL();
                break;
            default:
                sql = null;
                break;
        }
        if (sql != null) {
            node.getProperties().put(PROPERTY_SQL, sql);
            // The SQL property is stored even when projections are skipped.
            if (fillProjections) {
                fillInSqlProjections(repoConn, node, resource, sql);
            }
        }
        return node;
    }

    /**
     * Generate a new graph for the anonymous SQL blob.
     *
     * @param repoConn
     *            repository connection
     * @param sql
     *            SQL blob
     * @param depth
     *            number of levels deep to generate. pass Integer.MAX_VALUE value for unbounded depth.
     */
    public static GraphNode fetchAnonymousSqlDependencyGraph(
        RepositoryConnection repoConn,
        String sql,
        int depth) throws CompositeException {

        // The root has type and subtype 0 and id -1, the same value this class uses for "no
        // metadata id".
        GraphNode parentNode = new GraphNode();
        parentNode.setType((short) 0);
        parentNode.setSubType((short) 0);
        parentNode.setName("Anonymous SQL");
        parentNode.getProperties().put(PROPERTY_SQL, sql);
        parentNode.setId(-1);

        return generateSQLDependencies(repoConn, sql, parentNode, depth);
    }

    /**
     * Generate the anonymous SQL dependency graph
     *
     * @param repoConn
     *            repository connection
     * @param sql
     *            anonymous SQL blob
     * @param parentNode
     *            parent node of the graph
     * @param depth
     *            number of levels deep to generate graph. pass Integer.MAX_VALUE value for unbounded depth.
     *
     * @throws CompositeException
     *             on any error.
     */
    private static GraphNode generateSQLDependencies(
        RepositoryConnection repoConn,
        String sql,
        GraphNode parentNode,
        int depth) throws CompositeException {

        // Parse errors are wrapped in the unchecked CompositeRuntimeException, so they escape even
        // though callers only declare CompositeException.
        Command command = null;
        try {
            // first parse the sql

            SqlParser parser = ParserImpl.getParser(sql);

            command = parser.start_rule();
        } catch (Exception e) {
            throw new CompositeRuntimeException(e);
        }
        Resolver resolver = new ResolverImpl(repoConn);

        // These are the same security values fillInSqlProjections sets on its own resolver.
        int security = 9;
        resolver.setTableSecurity(security);
        resolver.setColumnSecurity(security);
        resolver.setProcedureSecurity(5);

        if (command instanceof QueryExpression) {
            parentNode = generateSQLQueryDependencies(repoConn, command, resolver, parentNode, depth);
        } else if (command instanceof IUDCommand) {
            parentNode = generateSQLIUDDependencies(repoConn, (IUDCommand) command, resolver, parentNode, depth);
        } else {
            // Statements that are neither queries nor insert/update/delete commands throw
            // UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }
        return parentNode;
    }

    /**
     * Generate the dependency graph for the query passed in.
     *
     * @param repoConn
     *            connection to the repository.
     * @param command
     *            a sql blob
     * @param resolver
     *            how to resolve the SQL.
     * @param parentNode
     *            root of this dependency graph.
     * @param depth
     *            number of levels deep to generate. pass Integer.MAX_VALUE value for unbounded depth.
     * @throws CompositeException
     *             something bad happened durring generation.
     */
    private static GraphNode generateSQLQueryDependencies(
        RepositoryConnection repoConn,
        Command command,
        Resolver resolver,
        GraphNode parentNode,
        int depth) throws CompositeException {

        QueryExpression query = (QueryExpression) command;
        // Procedures and views are left unexpanded, so each table ref is the resource named in the
        // SQL rather than what it expands to.
        query.setExpandProcedures(false);
        query.setExpandViewSetting(-1);
        try {
            query.resolve(resolver);
        } catch (ParserException pe) {
            throw pe;
        }
        CollectTableRefQueryExpressionVisitor visitor = new CollectTableRefQueryExpressionVisitor(repoConn);
        query.accept(visitor);
        TableRef[] tablerefs = visitor.getTables();
        // Each referenced table or procedure becomes a direct dependency of the root. Refs of any
        // other kind, or with id -1, are skipped.
        for (int k = 0, length = tablerefs.length; k < length; ++k) {
            TableRef ref = tablerefs[k];
            int id = -1;

            if (ref instanceof StoredProcedure) {
                StoredProcedure sp = (StoredProcedure) ref;
                id = sp.getMetadataId();
            } else if (ref instanceof com.telrator.cdms.services.parser.Table) {
                com.telrator.cdms.services.parser.Table t = (com.telrator.cdms.services.parser
                    .Table) ref;
                id = t.getMetadataId();
            }

            if (id >= 0) {
                Resource resource = repoConn.getResource(id);

                if (resource != null) {
                    // The root uses one level, so depth 2 builds each referenced resource's graph
                    // with depth 1. dependencyOnly keeps the graph from also listing what depends
                    // on that resource.
                    GraphNode dependencyNode = fetchDependencyGraph(repoConn, resource, depth - 1, true);
                    parentNode.addRelatedNode(GraphRelationType.RELATION_DEPENDENCY, dependencyNode);
                    parentNode.setHasDiscoverableRelation(GraphRelationType.RELATION_DEPENDENCY, true);
                    dependencyNode.setHasDiscoverableRelation(GraphRelationType.RELATION_DEPENDENT, true);
                }
            }
        }
        // Projections re-parse command.getSql() with a fresh resolver and no containing resource,
        // so data types come from the selectables. Failures there are swallowed and the dependency
        // graph is still returned.
        fillInSqlProjections(repoConn, parentNode, null, command.getSql());

        return parentNode;

    }

    /**
     * Generate the dependency graph for the insert/update/delete command passed in.
     *
     * @param repoConn
     *            connection to the repository.
     * @param command
     *            a sql blob
     * @param resolver
     *            how to resolve the SQL
     * @param parentNode
     *            root of this dependency graph.
     * @param depth
     *            number of levels deep to generate. pass Integer.MAX_VALUE value for unbounded depth.
     * @throws CompositeException
     *             something bad happened during generation.
     */
    private static GraphNode generateSQLIUDDependencies(
        RepositoryConnection repoConn,
        IUDCommand command,
        Resolver resolver,
        GraphNode parentNode,
        int depth) throws CompositeException {

        try {
            command.resolve(resolver);
        } catch (ParserException pe) {
            throw pe;
        }

        Resource resource;
        command.getTable();
        // Only the target table of the command becomes a dependency. If it resolves to no
        // resource, the root is returned without one.
        resource = repoConn.getResource(command.getTable().getMetadataId());

        if (resource != null) {
            GraphNode dependencyNode = fetchDependencyGraph(repoConn, resource, depth - 1, true);
            parentNode.addRelatedNode(GraphRelationType.RELATION_DEPENDENCY, dependencyNode);
            parentNode.setHasDiscoverableRelation(GraphRelationType.RELATION_DEPENDENCY, true);
            dependencyNode.setHasDiscoverableRelation(GraphRelationType.RELATION_DEPENDENT, true);
        }
        return parentNode;
    }

}
