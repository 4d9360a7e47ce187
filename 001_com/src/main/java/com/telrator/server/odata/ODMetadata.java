/*
 * Builds an odata4j schema from a repository container once, in build(), and keeps name-keyed
 * lookups that the getters serve afterwards. build opens a read-only connection, resolves the
 * container at the stored path, records its datasource id and passes the container to
 * buildEdmSchema. There, each primary-keyed table reached through a link child or held directly
 * becomes one entity type plus an entity set of the same name, and the built sets are indexed by
 * name with their properties in declared order. Until build has run, the getters return null and
 * the id is zero.
 */
package com.telrator.server.odata;

import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Index;
import com.telrator.server.repository.Link;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.odata4j.edm.EdmEntityContainer;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmProperty;
import org.odata4j.edm.EdmSchema;

public class ODMetadata {

    private Logger logger = Logger.getLogger(ODMetadata.class);

    /**
     * Set once by the constructor; build resolves the container here and stores its datasource id
     * in producerContainerId, which ODProducer passes with every SQL request.
     */
    private Path producerContainerPath;
    private int producerContainerId;

    private EdmSchema edmSchema;
    /**
     * Keyed by entity set name, which is the link name or the table name; filled only by
     * buildEdmSchema.
     */
    private Map<String,EdmEntitySet> edmEntitySetMap = new HashMap<String,EdmEntitySet>();
    /**
     * For each entity set name, property name to property in the order the entity type declares
     * them.
     */
    private Map<String,Map<String,EdmProperty>> edmEntitySetNameToPropertyMap = new HashMap<String,Map<String,EdmProperty>>();


    public ODMetadata(final Path containerPath) {
        this.producerContainerPath = containerPath;
    }

    public EdmEntitySet getEntitySet(final String entitySetName) {
        return edmEntitySetMap.get(entitySetName);
    }

    public Map<String, EdmProperty> getEntitySetProperties(final String entitySetName) {
        return edmEntitySetNameToPropertyMap.get(entitySetName);
    }

    public EdmSchema getEdmSchema() {
        return edmSchema;
    }

    public void build() {
        // Declared outside the try so the finally block can close it even when the lookup or the
        // schema building throws.
        RepositoryConnection repoConn = null;
        try {
            repoConn = RepositoryManager.Provider.getInstance().getReadOnlyConnection();

            // Look up the producer resource; fall back to the second resource type if the first is not found.
            Container container = (Container) repoConn.getResource(producerContainerPath, (short) 8);
            if (container == null) container = (Container) repoConn.getResource(producerContainerPath, (short) 1);
            producerContainerId = container.getDatasourceId();

            // build ODformat metadata hierarchy
            edmSchema = buildEdmSchema(container);
        }
        catch (RuntimeException ex) {
            // The exception is logged with the path and rethrown unchanged, so the ODProducer
            // constructor that calls build fails with the original error.
            logger.log("Error while building OData metadata for producer " + producerContainerPath);
            throw ex;
        }
        finally {
            // Runs on success and failure alike; a connection that never opened is left alone.
            if (repoConn != null && !repoConn.isClosed())
                repoConn.close(false);
        }
    }

    private EdmSchema buildEdmSchema(final Container container) {
        // The namespace is the container path from subpath(2) rendered as SQL text; it also names
        // the entity container and is each entity type's namespace.
        String namespace = container.getPath().subpath(2).toSqlString();
        String alias = "self";
        List<EdmEntityType.Builder> edmEntityTypes = new ArrayList<EdmEntityType.Builder>();
        List<EdmEntitySet.Builder> edmEntitySets = new ArrayList<EdmEntitySet.Builder>();

        // link tables
        for (Link link : (List<Link>) container.getChildren((short) 9)) {
            Metadata target = link.getTarget();
            if (!(target instanceof Table)) continue;
            Table t = (Table) target;
            // a primary key is required
            if (t.getPrimaryKey() == null) continue;
            // The entity set takes the link's name rather than the target table's, so a table
            // reached through several links appears once per link.
            buildEntityType(namespace, edmEntityTypes, edmEntitySets, link.getName(), t);
        }

        // regular tables
        for (Table t : (List<Table>) container.getChildren((short) 2)) {
            // a primary key is required
            if (t.getPrimaryKey() == null) continue;
            buildEntityType(namespace, edmEntityTypes, edmEntitySets, t.getName(), t);
        }

        EdmEntityContainer.Builder edmEntityContainer = EdmEntityContainer.newBuilder().setName(namespace)
            .setIsDefault(true).setLazyLoadingEnabled(true).addEntitySets(edmEntitySets);
        EdmSchema schema = EdmSchema.newBuilder().setNamespace(namespace).setAlias(alias)
            .addEntityTypes(edmEntityTypes).addEntityContainers(edmEntityContainer).build();

        // Indexing from the built schema, not from the builders, makes lookups return the
        // EdmEntitySet instances the schema holds; get(0) is the single container added just
        // above.
        for (EdmEntitySet edmEntitySet : schema.getEntityContainers().get(0).getEntitySets()) {
            edmEntitySetMap.put(edmEntitySet.getName(), edmEntitySet);
            Map<String,EdmProperty> edmProperties = new LinkedHashMap<String,EdmProperty>();
            for (EdmProperty p : edmEntitySet.getType().getProperties()) edmProperties.put(p.getName(), p);
            edmEntitySetNameToPropertyMap.put(edmEntitySet.getName(), edmProperties);
        }
        return schema;
    }

    /**
     * Adds a type builder and a set builder pointing at it, keeping the two lists in step with one
     * set per type; both are built later in buildEdmSchema.
     */
    private void buildEntityType(final String namespace,
                                 final List<EdmEntityType.Builder> edmEntityTypes,
                                 final List<EdmEntitySet.Builder> edmEntitySets,
                                 final String entityTypeName,
                                 final Table table)
    {
        // construct an OData entity type
        EdmEntityType.Builder edmEntityType = buildEdmEntityType(namespace, entityTypeName, table);
        edmEntityTypes.add(edmEntityType);
    
        // construct an OData entity set using the entity type
        edmEntitySets.add(EdmEntitySet.newBuilder().setName(entityTypeName).setEntityType(edmEntityType));
    }

    /**
     * The type name gets a Type suffix while the set keeps the plain name: a set Orders has the
     * type OrdersType.
     */
    private EdmEntityType.Builder buildEdmEntityType(final String namespace, final String name, final Table table)  {
        List<String> keys = buildKeys(table);
        Map<String,EdmProperty.Builder> edmProperties = buildEdmProperties(table.getTableDataType(), keys);
        return EdmEntityType.newBuilder().setNamespace(namespace).setName(name + "Type").setHasStream(false)
            .addKeys(keys).addProperties(new ArrayList<EdmProperty.Builder>(edmProperties.values()));
    }

    private List<String> buildKeys(Table table) {
        List<String> keys = new ArrayList<String>();
        Index key = table.getPrimaryKey();
        if (key != null) {
            for (int i=0; i<key.getNumColumns(); i++) {
                keys.add(key.getColumnName(i));
            }
        }
        else {
            // without a primary key, use all columns as the key
            for (RecordElement r : table.getTableDataType()) {
                keys.add(r.getName());
            }
        }
        return keys;
    }

    /**
     * Properties follow the table's column order. Example: a column with isNullable() == 1 that is
     * also a key column becomes non-nullable, and any isNullable() value other than 1 gives
     * non-nullable whatever the keys.
     */
    private Map<String, EdmProperty.Builder> buildEdmProperties(final RecordDataType tableDataType, final List<String> keys) {
        Map<String,EdmProperty.Builder> edmProperties = new LinkedHashMap<String,EdmProperty.Builder>();
        for (RecordElement r : tableDataType) {
            // key columns are never nullable
            edmProperties.put(r.getName(),
                              EdmProperty.newBuilder(r.getName())
                                         .setType(ODTypeConverter.toEdmType(r.getDataType()))
                                         .setNullable(r.isNullable() == 1
                                                      && !keys.contains(r.getName()))
            );
        }
        return edmProperties;
    }

    /**
     * Zero until build has stored the container's datasource id.
     */
    public int getContainerId() {
        return producerContainerId;
    }

}
