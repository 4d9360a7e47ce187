/*
 * Serves odata4j producer calls by turning each request into generated SQL run against the
 * repository. The constructor reads the container path from the properties and builds the metadata
 * once; every entity-set name is then resolved through that metadata, and an unknown one gives a
 * not-found error. Each data method opens an auto-commit transaction for the session bound to the
 * current thread, asks ODSqlGenerator for the SQL, runs it as a request against the metadata's
 * container id, reads any cursor, closes the request as successful and commits. Its finally block
 * hands all its resources to closeResources, which rolls back or fails whatever is still open.
 */
package com.telrator.server.odata;

import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.TableCursor;
import com.telrator.data.Value;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.SqlRequest;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.request.TransactionManager;
import com.telrator.server.session.Session;
import com.telrator.server.session.SessionTlv;
import com.telrator.xml.SqlXmlUtil;
import com.sun.jersey.api.NotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.odata4j.core.ImmutableList;
import org.odata4j.core.ODataVersion;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityId;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OExtension;
import org.odata4j.core.OFunctionParameter;
import org.odata4j.core.PrefixedNamespace;
import org.odata4j.core.OProperty;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmFunctionImport;
import org.odata4j.edm.EdmSchema;
import org.odata4j.exceptions.NotImplementedException;
import org.odata4j.producer.BaseResponse;
import org.odata4j.producer.CountResponse;
import org.odata4j.producer.EntityIdResponse;
import org.odata4j.producer.EntityQueryInfo;
import org.odata4j.producer.EntitiesResponse;
import org.odata4j.producer.EntityResponse;
import org.odata4j.producer.InlineCount;
import org.odata4j.producer.ODataProducer;
import org.odata4j.producer.QueryInfo;
import org.odata4j.producer.Responses;
import org.odata4j.producer.edm.MetadataProducer;

public class ODProducer implements ODataProducer {

    private static final Logger logger = Logger.getLogger(ODProducer.class);

    private Path producerContainerPath;

    /**
     * Built once in the constructor and never rebuilt, so a producer keeps the schema it started
     * with; ODProducerProvider drops cached producers to get a fresh one.
     */
    private ODMetadata odMetadata;

    public ODProducer(final Properties properties) {
        // The key matches PRODUCER_CONTAINER_PATH in ODProducerFactory and ODProducerProvider; its
        // value must be a String.
        this.producerContainerPath = new Path((String) properties.get("producer.container.path"));
        odMetadata = new ODMetadata(producerContainerPath);
        // build runs here, so a failed repository lookup makes construction throw and no producer
        // is created.
        odMetadata.build();
    }

    @Override
    public synchronized EdmDataServices getMetadata() {
        // Wraps the single schema as OData V2 with no extra namespaces; a new anonymous subclass
        // instance is made on each call.
        return new EdmDataServices(ODataVersion.V2, ImmutableList.create(odMetadata.getEdmSchema()),
                                   ImmutableList.<PrefixedNamespace>create()) {};
    }

    /**
     * Null: the metadata is not served as queryable entities.
     */
    @Override
    public MetadataProducer getMetadataProducer() {
        return null;
    }

    @Override
    public <E extends OExtension<ODataProducer>> E findExtension(Class<E> clazz) {
        // No extensions are offered; every lookup returns null.
        return null;
    }

    @Override
    public CountResponse getEntitiesCount(final String entitySetName, final QueryInfo queryInfo) {

        TransactionContext tcontext = null;
        SqlRequest request = null;
        TableCursor cursor = null;
        try {
            // Every statement of this call runs in this transaction; closeResources rolls it back
            // if anything below throws before the commit.
            tcontext = createTransaction();
            String sql = new ODSqlGenerator(findEntitySet(entitySetName), producerContainerPath).generateCount(queryInfo);
            request = RequestManager.Provider.getInstance().createSqlRequestWithHooks(tcontext, odMetadata.getContainerId(), sql);
            request.execute();
            cursor = request.getResultCursor();
            Value[] values = cursor.createValueArray();
            // An empty result counts as 0; otherwise the first column of the first row is the
            // count and further rows are not read.
            long count = cursor.next(values) ? values[0].getInteger() : 0;
            // Cursor and request are closed before the commit, so closeResources in finally finds
            // them closed and only rolls back or fails what an exception left open.
            cursor.close();
            request.close(Request.REQUEST_STATUS_SUCCESS);
            tcontext.commitIfNotClosed();
            return Responses.count(count);
        }
        finally {
            closeResources(cursor, request, tcontext);
        }
    }

    @Override
    public EntitiesResponse getEntities(final String entitySetName, final QueryInfo queryInfo) {

        TransactionContext tcontext = null;
        SqlRequest request = null;
        TableCursor cursor = null;
        EntitiesResponse response = null;
        try {
            tcontext = createTransaction();

            // find entity set
            EdmEntitySet edmEntitySet = findEntitySet(entitySetName);

            // generate sql
            String sql = new ODSqlGenerator(edmEntitySet, producerContainerPath).generateSelect(queryInfo);

            // execute query
            request = RequestManager.Provider.getInstance().createSqlRequestWithHooks(tcontext, odMetadata.getContainerId(), sql);
            request.execute();

            // fetch rows and build entity objects
            cursor = request.getResultCursor();
            List<OEntity> entities = new ArrayList<OEntity>();
            // One value array is refilled by each next call and read into properties before the
            // next row is fetched.
            Value[] values = cursor.createValueArray();
            // Every row becomes one entity and the list is built in full before the response, so
            // the whole result is held in memory at once.
            while (cursor.next(values)) {
                // Entities carry no links, as navigation properties are not served.
                entities.add(new ODEntity(edmEntitySet, makeProperties(entitySetName, cursor.getDataType(), values), Collections.EMPTY_LIST));
            }
            cursor.close();
            request.close(Request.REQUEST_STATUS_SUCCESS);

            // get count if needed
            Integer inlineCount = null;
            // The count runs as a second statement in the same transaction only for an all-pages
            // inline count; otherwise inlineCount stays null and the response carries no count.
            if (queryInfo.inlineCount == InlineCount.ALLPAGES) {
                // generate select count sql
                sql = new ODSqlGenerator(edmEntitySet, producerContainerPath).generateCount(queryInfo);
                // Request and cursor are reassigned here; the first pair is already closed, so
                // finally only has this second pair left to handle.
                request = RequestManager.Provider.getInstance().createSqlRequestWithHooks(tcontext, odMetadata.getContainerId(), sql);
                request.execute();
                cursor = request.getResultCursor();
                values = cursor.createValueArray();
                if (cursor.next(values)) {
                    // If the count query returns no row, inlineCount stays null as well.
                    inlineCount = values[0].getInteger();
                }
                cursor.close();
                request.close(Request.REQUEST_STATUS_SUCCESS);
            }

            response = Responses.entities(entities, edmEntitySet, inlineCount, null);

            // Commits only after both statements ran and the response was built; an error in
            // either leaves the transaction to be rolled back in finally.
            tcontext.commitIfNotClosed();

            return response;
        }
        finally {
            closeResources(cursor, request, tcontext);
        }
    }

    /**
     * Called by every data method after the transaction is opened, so an unknown name throws
     * Jersey's NotFoundException, a 404 response, and finally rolls the transaction back.
     */
    private EdmEntitySet findEntitySet(final String entitySetName) {
        EdmEntitySet entitySet = odMetadata.getEntitySet(entitySetName);
        if (entitySet == null) {
            throw new NotFoundException("Entity set \"" + entitySetName + "\" not found.");
        }
        return entitySet;
    }

    @Override
    public EntityResponse getEntity(final String entitySetName, final OEntityKey oEntityKey, final EntityQueryInfo queryInfo) {

        TransactionContext tcontext = null;
        SqlRequest request = null;
        TableCursor cursor = null;
        EntityResponse response = null;
        try {
            tcontext = createTransaction();

            // find entity set
            EdmEntitySet edmEntitySet = findEntitySet(entitySetName);

            // generate sql
            String sql = new ODSqlGenerator(edmEntitySet, producerContainerPath).generateSelect(oEntityKey);

            // execute query
            request = RequestManager.Provider.getInstance().createSqlRequestWithHooks(tcontext, odMetadata.getContainerId(), sql);
            request.execute();

            // fetch row and build entity object
            cursor = request.getResultCursor();
            Value[] values = cursor.createValueArray();
            OEntity entity = null;
            // Only the first row is read. With no match, a not-found error is thrown.
            if (cursor.next(values)) {
                entity = new ODEntity(edmEntitySet, makeProperties(entitySetName, cursor.getDataType(), values), Collections.EMPTY_LIST);
            }
            else {
                // Thrown while cursor and request are still open; finally fails the request,
                // closes the cursor and rolls back.
                throw new NotFoundException("Entity in set \"" + entitySetName + "\" not found.");
            }

            response = new ODEntityResponse(entity);

            cursor.close();
            request.close(Request.REQUEST_STATUS_SUCCESS);
            
            tcontext.commitIfNotClosed();

            return response;
        }
        finally {
            closeResources(cursor, request, tcontext);
        }
    }

    /**
     * Returns null rather than throwing, unlike the count, link and function methods below.
     */
    @Override
    public BaseResponse getNavProperty(final String entitySetName,
                                       final OEntityKey oEntityKey,
                                       final String navProp,
                                       final QueryInfo queryInfo)
    {
        // navigation properties are not supported
        return null;
    }

    @Override
    public CountResponse getNavPropertyCount(String entitySetName, OEntityKey entityKey, String navProp, QueryInfo queryInfo) {
        // Like the link methods and callFunction below, this always throws.
        throw new NotImplementedException();
    }

    @Override
    public EntityIdResponse getLinks(OEntityId sourceEntity, String targetNavProp) {
        throw new NotImplementedException();
    }

    @Override
    public void createLink(OEntityId sourceEntity, String targetNavProp, OEntityId targetEntity) {
        throw new NotImplementedException();
    }

    @Override
    public void updateLink(OEntityId sourceEntity, String targetNavProp, OEntityKey oldTargetEntityKey, OEntityId newTargetEntity) {
        throw new NotImplementedException();
    }

    @Override
    public void deleteLink(OEntityId sourceEntity, String targetNavProp, OEntityKey targetEntityKey) {
        throw new NotImplementedException();
    }

    /**
     * The metadata declares no function imports.
     */
    @Override
    public BaseResponse callFunction(EdmFunctionImport name, Map<String, OFunctionParameter> params, QueryInfo queryInfo) {
        throw new NotImplementedException();
    }

    /**
     * Nothing to release: each method closes its own transaction, request and cursor.
     */
    @Override
    public void close() {
    }

    @Override
    public EntityResponse createEntity(final String entitySetName, final OEntity oEntity) {

        TransactionContext tcontext = null;
        SqlRequest request = null;
        EntityResponse response = null;
        try {
            tcontext = createTransaction();

            // find entity set
            EdmEntitySet edmEntitySet = findEntitySet(entitySetName);

            // generate sql
            String sql = new ODSqlGenerator(edmEntitySet, producerContainerPath).generateInsert(oEntity);

            // execute
            request = RequestManager.Provider.getInstance().createSqlRequestWithHooks(tcontext, odMetadata.getContainerId(), sql);
            // Any error here propagates after finally has failed the request and rolled back.
            request.execute();

            // The response echoes the incoming properties and links rather than a row read back,
            // so values filled in by the database are not in it.
            response = new ODEntityResponse(new ODEntity(edmEntitySet, oEntity.getProperties(), oEntity.getLinks()));

            request.close(Request.REQUEST_STATUS_SUCCESS);

            tcontext.commitIfNotClosed();

            return response;
        }
        finally {
            closeResources(request, tcontext);
        }
    }

    /**
     * The key and navigation property are ignored; the entity is inserted into entitySetName just
     * as in the two-argument form.
     */
    @Override
    public EntityResponse createEntity(final String entitySetName,
                                       final OEntityKey oEntityKey,
                                       final String navProp,
                                       final OEntity oEntity)
    {
        TransactionContext tcontext = null;
        SqlRequest request = null;
        EntityResponse response = null;
        try {
            tcontext = createTransaction();

            // find entity set
            EdmEntitySet edmEntitySet = findEntitySet(entitySetName);

            // generate sql
            String sql = new ODSqlGenerator(edmEntitySet, producerContainerPath).generateInsert(oEntity);

            // execute
            request = RequestManager.Provider.getInstance().createSqlRequestWithHooks(tcontext, odMetadata.getContainerId(), sql);
            request.execute();

            response = new ODEntityResponse(new ODEntity(edmEntitySet, oEntity.getProperties(), oEntity.getLinks()));

            request.close(Request.REQUEST_STATUS_SUCCESS);

            tcontext.commitIfNotClosed();

            return response;
        }
        finally {
            closeResources(request, tcontext);
        }
    }

    /**
     * Whether any row matched is not checked, so an unmatched key still ends normally.
     */
    @Override
    public void deleteEntity(final String entitySetName, final OEntityKey oEntityKey) {

        TransactionContext tcontext = null;
        SqlRequest request = null;
        try {
            tcontext = createTransaction();

            // find entity set
            EdmEntitySet edmEntitySet = findEntitySet(entitySetName);

            // generate sql
            String sql = new ODSqlGenerator(edmEntitySet, producerContainerPath).generateDelete(oEntityKey);

            // execute
            request = RequestManager.Provider.getInstance().createSqlRequestWithHooks(tcontext, odMetadata.getContainerId(), sql);
            request.execute();

            request.close(Request.REQUEST_STATUS_SUCCESS);

            tcontext.commitIfNotClosed();
        }
        finally {
            closeResources(request, tcontext);
        }
    }

    /**
     * Shares generateUpdate with updateEntity, so merge and full update send the same kind of
     * statement.
     */
    @Override
    public void mergeEntity(final String entitySetName, final OEntity oEntity) {

        TransactionContext tcontext = null;
        SqlRequest request = null;
        try {
            tcontext = createTransaction();

            // find entity set
            EdmEntitySet edmEntitySet = findEntitySet(entitySetName);

            // generate sql
            String sql = new ODSqlGenerator(edmEntitySet, producerContainerPath).generateUpdate(oEntity);

            // execute
            request = RequestManager.Provider.getInstance().createSqlRequestWithHooks(tcontext, odMetadata.getContainerId(), sql);
            request.execute();

            request.close(Request.REQUEST_STATUS_SUCCESS);

            tcontext.commitIfNotClosed();
        }
        finally {
            closeResources(request, tcontext);
        }
    }

    @Override
    public void updateEntity(final String entitySetName, final OEntity oEntity) {

        TransactionContext tcontext = null;
        SqlRequest request = null;
        try {
            tcontext = createTransaction();

            // find entity set
            EdmEntitySet edmEntitySet = findEntitySet(entitySetName);

            // generate sql
            String sql = new ODSqlGenerator(edmEntitySet, producerContainerPath).generateUpdate(oEntity);

            // execute
            request = RequestManager.Provider.getInstance().createSqlRequestWithHooks(tcontext, odMetadata.getContainerId(), sql);
            request.execute();

            request.close(Request.REQUEST_STATUS_SUCCESS);

            tcontext.commitIfNotClosed();
        }
        finally {
            closeResources(request, tcontext);
        }
    }

    /**
     * Uses the session bound to the calling thread, so the methods must run on a thread that has
     * one. The mode is auto-commit, yet each method still commits after its last statement and
     * relies on closeResources to roll back on failure.
     */
    private TransactionContext createTransaction() {
        Session session = SessionTlv.getSessionInThread();
        return TransactionManager.createTransaction(session, TransactionContext.TXN_MODE_AUTO_COMMIT, 0);
    }

    /**
     * One property per result column, in column order: Edm type from the column's data type, name
     * turned from SQL to XML form, value converted from values at the same index. Names come from
     * the result, not from the metadata's property map.
     */
    private List<OProperty<?>> makeProperties(final String entitySetName, final RecordDataType dataType, final Value[] values) {
        List<OProperty<?>> props = new ArrayList<OProperty<?>>();

        for (int index = 0; index < dataType.getNumElements(); index++) {
            RecordElement element = dataType.getElement(index);

            props.add(new ODProperty(
                ODTypeConverter.toEdmType(element.getDataType()),
                SqlXmlUtil.sqlNameToXmlName(element.getName(), new char[]{}),
                ODValueConverter.toODValue(values[index])
            ));
        }

        return props;
    }

    /**
     * Rolls back unfinished transactions and closes open requests and cursors, logging any failure.
     */
    private void closeResources(final Object... resources) {
        // Callers pass cursor, request, transaction in that order, so the transaction is rolled
        // back last. Each resource has its own try, so one failure is logged and the rest are
        // still handled; nulls match no instanceof test and are skipped.
        for (Object resource : resources) {
            try {
                if (resource instanceof TransactionContext) {
                    TransactionContext tcontext = (TransactionContext) resource;
                    if (!tcontext.isFinished())
                        tcontext.rollback();
                }
                else if (resource instanceof Request) {
                    Request request = (Request) resource;
                    // A request still open here never reached its success close, so it is closed
                    // with the failed status.
                    if (!request.isClosed())
                        request.close(Request.REQUEST_STATUS_FAILED);
                }
                else if (resource instanceof TableCursor) {
                    TableCursor cursor = (TableCursor) resource;
                    if (!cursor.isClosed())
                        cursor.close();
                }
            }
            catch (Exception e) {
                logger.log(e);
            }
        }
    }

}
