package com.telrator.cdms.datasource;

import com.telrator.cdms.datasource.dataship.CisProxyTransferTask;
import com.telrator.cdms.datasource.dataship.DataTransfer;
import com.telrator.cdms.datasource.dataship.TransferTask;
import com.telrator.cdms.datasource.introspect.IntrospectionHandler;
import com.telrator.cdms.datasource.introspect.task.IntrospectResourcesTask;
import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.cdms.datasource.util.driver.Adapter;
import com.telrator.common.ds.DsPropertyDef;
import com.telrator.common.pool.PoolStat;
import com.telrator.common.pool.PoolableKey;
import com.telrator.common.repository.Path;
import com.telrator.data.NativeSerializer;
import com.telrator.data.PrimitiveDataType;
import com.telrator.data.TableCursor;
import com.telrator.data.cursor.MeterListener;
import com.telrator.server.cache.CacheRefreshThread;
import com.telrator.server.ddl.DDLGenerator;
import com.telrator.server.repository.Column;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.repository.Table;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.session.Session;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This interface defines the behaviour of a data source across all adapters.
 */
public interface DataSource {

   /**
    * Nested in an interface, so this class is implicitly public and static and can be created
    * without any DataSource instance. It has only the implicit no-argument constructor, so it
    * never carries a message or a cause, and callers can react only to its type. The serial
    * warning is suppressed because Exception is Serializable and no serialVersionUID is declared,
    * so the serialized form follows the class shape.
    */
   @SuppressWarnings("serial")
   public class DataLoadNotSupportedException extends Exception {
   }

   /**
    * Signals that native loading was requested from loadViewCache but this source cannot do it.
    * loadViewCache declares it next to plain Exception, and because it is itself an Exception, a
    * caller must catch it before any catch of Exception. If the clauses are reversed, the later
    * clause is unreachable and the code does not compile. Declaring both constructors removes the
    * implicit no-argument one, so every instance is built from either a message or a cause.
    */
   @SuppressWarnings("serial")
   public class CacheNativeLoadingNotSupportedException extends Exception {
      /**
       * Use when there is no underlying throwable to wrap. The cause stays unset here, so
       * initCause may still attach one exactly once. A second attempt throws
       * IllegalStateException.
       */
      public CacheNativeLoadingNotSupportedException(final String message) {
         // A null message is accepted, and getMessage then returns null.
         super(message);
      }
      /**
       * Use to wrap a lower-level failure met while trying native loading. The message is derived
       * from the cause. For example, a cause whose toString is "java.io.IOException: disk full"
       * gives that same text from getMessage.
       */
      public CacheNativeLoadingNotSupportedException(final Throwable cause) {
         // A null cause is allowed and leaves both message and cause null. The cause counts as set
         // even when it is null, so a later initCause call throws IllegalStateException.
         super(cause);
      }
   }

   /**
    * Sets the id.
    *
    * @param id the new id
    */
   public void setId(int id);

   /**
    * Sets the name.
    *
    * @param name the new name
    */
   public void setName(String name);

   /**
    * Sets the adapter.
    *
    * @param adapter the new adapter
    */
   public void setAdapter(Adapter adapter);

   /**
    * Returns the adapter for this datasource.
    */
   public Adapter getAdapter();

   /**
    * Sets the login.
    *
    * @param user the new login
    */
   public void setLogin(String user);

   /**
    * Sets the password.
    *
    * @param password the new password
    */
   public void setPassword(String password);

   /**
    * Sets the metadata.
    *
    * @param metadata the new metadata
    */
   public void setMetadata(Metadata metadata);

   /**
    * Sets the introspection properties for the given metadata.
    *
    * @param md   the metadata for which to set the introspection properties
    * @param props the introspection properties
    */
   public void setIntrospectionProperties(Metadata md, Map<? super String, Object> props);

   /**
    * Sets the repository connection to be used by this datasource.
    *
    * @param conn the repository connection
    */
   public void setRepositoryConnection(RepositoryConnection conn);

   /**
    * Gets the id.
    *
    * @return the id
    */
   public int getId();

   /**
    * Gets the name.
    *
    * @return the name
    */
   public String getName();

   /**
    * Gets the adapter name.
    *
    * @return the adapter name
    */
   public String getAdapterName();

   /**
    * Gets the type.
    *
    * @return the type
    */
   public String getType();

   /**
    * Gets the catagory.
    *
    * @return the catagory
    */
   public String getCatagory();

   /**
    * Gets the user name from reposity.
    *
    * @return the user name from reposity
    */
   public String getLogin();

   /**
    * Gets the password from reposity.
    *
    * @return the password from reposity
    */
   public String getPassword();

   /**
    * Checks if this datasource is pass through.
    *
    * @return true if this datasource is pass through.
    */
   public boolean isPassThrough();

   /**
    * Checks if this datasource is persist password.
    *
    * @return true if this datasource is persist password.
    */
   public boolean isPersistPassword();

   /**
    * Checks if this datasource is physical.
    *
    * @return true if this datasource is physical.
    */
   public boolean isPhysical();

   /**
    * Checks if this datasource is child.
    *
    * @return true if this datasource is child.
    */
   public boolean isChild();

   /**
    * Checks if this datasource is system data source.
    *
    * @return true if this datasource is system data source.
    */
   public boolean isSystemDataSource();

   /**
    * Checks if this datasource is enabled.
    *
    * @return true if this datasource is enabled.
    */
   public boolean isEnabled();

   /**
    * Checks if this datasource is re-introspectable.
    *
    * @return true if this datasource is re-introspectable.
    */
   public boolean isReintrospectable();

   /**
    * Gets the metadata.
    *
    * @return the metadata
    */
   public Container getMetadata();

   /**
    * Gets the repository connection associated with this datasource.
    *
    * @return The repository connection associated with this datasource.
    */
   public RepositoryConnection getRepositoryConnection();

   /**
    * Gets the path.
    *
    * @return the path
    */
   public Path getPath();

   /**
    * Gets the path str.
    *
    * @return the path str
    */
   public String getPathStr();

   /**
    * If a credential with prompted password fails on the server, then before the cached credential is unmapped, we should
    * get the credential by prompting the user for password.
    *
    * @return the credential
    */
   public PoolableKey getPromptedCredential() throws DataSourceException;

   /**
    * Get a credential for a passthrough call, either by providing credentials or getting using the Session.login
    * information.
    *
    * @param ctx The transaction context.
    * @return The pass through credential.
    * @throws DataSourceException the  datasource exception
    */
   public PoolableKey getPassThroughCredential(TransactionContext ctx) throws DataSourceException;

   /**
    * Determines whether offline processing is enabled.
    *
    * @param session The session.
    * @return True if offline processing is enabled.
    */
   public boolean isOfflineProcessing(Session session);

   /**
    * Returns the connection pool statistics associated with this datasource.
    *
    * @return the connection pool statistics associated with this datasource.
    */
   public PoolStat getPoolStatistics();

   /**
    * The children interface is used to get a list of all the children of a directory resource from the server. If the
    * password is persisted, use the stored encrypted password/credential. If not, the password must be provided; if not,
    * forward the exception. If pass through needs to be used, then pass in a session and provide the transaction
    * context.
    *
    * @param md       The metadata to use.
    * @param validate True if the password needs to be validated.
    * @return An array of all the children of the provided resource.
    * @throws DataSourceException If the children could not be obtained.
    */
   public Metadata[] getChildren(Metadata md, boolean validate) throws DataSourceException;

   /**
    * Gets a connection specific to this data source for the given transaction context.
    *
    * @param transactionContext the transaction context to wrap
    * @return the data source connection
    * @throws DataSourceException if the connection could not be obtained.
    */
   public DataSourceConnection getDataSourceConnection(TransactionContext transactionContext) throws DataSourceException;

   /**
    * Return a data source connection that may be remote or non-remote.
    *
    * @param ctx       The transaction context.
    * @param isRemote  True if the caller can accept a remote connection.
    * @return A data source connection that may be remote or non-remote.
    * @throws DataSourceException
    */
   public DataSourceConnection getDataSourceConnection(TransactionContext ctx, boolean isRemote) throws DataSourceException;

   /**
    * ONLY USE THIS WHEN INSERTING WITHOUT CONVERTING TO VALUEEXPRESSION
    *
    * @param ctx The transaction context.
    * @return A data source connection.
    * @throws DataSourceException
    */
   public DataSourceConnection getDataSourceConnectionNonRemotable(TransactionContext ctx) throws DataSourceException;

   /**
    * Gets the capabilities (meta information) for the current data source.  The meta info can cache
    * and re-use connections, so one should call done on it for performance.
    *
    * @return the  meta info
    * @throws DataSourceException the  data source exception
    */
   public Capabilities getMetaInfo(TransactionContext ctx) throws DataSourceException;

   /**
    * Creates necessary introspectors and returns a specified one.
    *
    * @param introspectorID Introspector Id (default= 0).
    * @return Introspector A specified introspector.
    */
   public Introspector getIntrospector(int introspectorID) throws DataSourceException;

   /**
    * Creates a single introspect handler.
    *
    * @return IntrospectionHandler
    * @throws DataSourceException
    */
   public IntrospectionHandler getIntrospectionHandler() throws DataSourceException;

   /**
    * Gets any introspection warnings.
    *
    * @return The introspection warnings.
    */
   public String[] getIntrospectWarnings();

   /**
    * Gets the introspection progress.
    *
    * @return The introspection progress.
    */
   public String getIntrospectProgress();

   /**
    * Gets the user id.
    *
    * @return the user id
    */
   public int getUserId();

   /**
    * Gets the metadata sub type.
    *
    * @return the metadata sub type
    */
   public short getMetadataSubType();

   /**
    * Gets the properties.
    *
    * @return the properties
    */
   public Map<String, Object> getProperties();


   /**
    * @param ppt
    * @return Value for property ppt
    */
   public Object getDsProperty(String ppt);

   /**
    * @param str
    * @param value
    * @return Value for property str or value (if property value is null or property is not defined).
    */
   public Object getDsProperty(String str, Boolean value);

   /**
    * Get the introspection properties.
    *
    * @return the introspection properties
    */
   public Map<String, Object> getIntrospectionProperties(Metadata md);

   /**
    * Gets the supported properties for this data source type
    * and category.
    *
    * @param type the data source type
    * @param category the data source category
    * @return a list of the supported data source properties
    */
   public List<DsPropertyDef> getPropertyDefs(String type, String category);

   /**
    * Gets the supported introspection properties for the
    * given metadata.
    *
    * @param md the metadata for which to get the introspection properties
    * @return a list of the supported data source introspection properties
    */
   public List<DsPropertyDef> getIntrospectionPropertyDefs(Metadata md);

   /**
    * Gets the selection state for the given metadata.
    *
    * @param md the metadata for which to get the selection state.
    * @return the selection state for the metadata.
    */
   @Deprecated
   public int getSelectionState(Metadata md);

   /**
    * Makes sure the status is enabled.
    *
    * @throws DataSourceException
    */
   public void checkEnabledStatus() throws DataSourceException;


   /**
    * Commits any changes made in the data source.
    *
    * @throws DataSourceException If an error occurs while committing changes.
    */
   public void commit() throws DataSourceException;

   /**
    * Commits any changes made to the xml datasource structure and also the selection state of the
    * entities in this structure. Considering the fact that when the commit is made during the compile
    * of a structure, if an error is detected while compiling, a rollback is initiated and the
    * xml structure is not generated. For this reason in the case of an error it should be possible
    * to update the selection states of the entities (i.e. when a user selected the entities from the
    * resource browser and then when compiling fails he wants all these selections to remain when he
    * comes back to the resource browser).
    *
    * @param selectionStates Map of selection states to update.
    * @throws DataSourceException If an error occurs while committing changes.
    */
   public void commit(List<SelectionState> selectionStates) throws DataSourceException;


   /**
    * Cancels any changes made in the data source.
    *
    * @return true if the cancel was successful
    */
   public boolean cancel();

   /**
    * Updates the data source from the given properties.
    *
    * @param propMap map of properties with which to update
    * @throws DataSourceException If the data source cannot be updated.
    */
   public void update(Map<? super String, Object> propMap) throws DataSourceException;

   /**
    * Enable/disable the data source based on the argument and updates the repository.
    *
    * @param enable true if the data source should be enabled
    * @throws DataSourceException If the data source cannot be enabled.
    */
   public void enable(boolean enable) throws DataSourceException;

   /**
    * Refreshes data source metadata in the repository.
    *
    * @return the intrspect resources task
    * @throws DataSourceException If the data source cannot be refreshed.
    */
   public IntrospectResourcesTask reintrospect() throws DataSourceException;

   /**
    * Deletes the data source and it's associated resource from the repository.
    * The data source is not deleted for export, etc.
    *
    * @param conn The repository connection to use.
    * @throws DataSourceException If the data source cannot be deleted.
    */
   public void delete(RepositoryConnection conn) throws DataSourceException;

   /**
    * Removes the given metadata from the data source in the repository.
    *
    * @param loc the resource location to delete
    * @param sub the subresource to delete
    * @throws DataSourceException If the metadata cannot be removed.
    */
   public void deleteMetadata(Metadata loc, Metadata sub) throws DataSourceException;

   /**
    * Estimates the impact of the data source. This is used as a check to see if the data source should be generated.
    *
    * @return true if there is at least 1 resource associated with this data source to be generated.
    */
   public boolean testImpact();

   /**
    * When the data source is created in a workspace, and it is imported from DPP, the adapters and repository must be
    * rebound to this system.  This rebind of the necessary contents in the repository is triggered from here.
    *
    * @param parms The parameters for the data source.
    */
   public void rebind(Map parms);

   /**
    * Officially, this indicates that the datasource can be read with the non-RS Algebra nodes which are pushed
    * top the CIS RNS interface. If a different source mechanism exists (for example, Insert can be remote but
    * can't be sourced from this way), then a different method may be called.
    *
    * @return True if it allows datasource to be used remotely for reading.
    */
   public boolean supportsDataShipAsSource();

   /**
    * Officially, this indicates that the datasource can be written to (target) with the non-RS Algebra Insert node
    * which are pushed to the CIS RNS interface.  If a different target mechanism exists, then a different method may
    * be called.
    *
    * @return True if it allows remote datasource to be as a target for writing.
    */
   public boolean supportsDataShipAsTarget();

   /**
    * Whether this datasource allows any time of datashipping.
    *
    * @return True if it datasource supports data shipping.
    */
   public boolean supportsDataTransferTask(TransferTask.ConcreteType type, Table tbl, long rowsToTransfer);

   /**
    * Returns the lowerbound for data shipping. It has to move at least this many rows in order to be a candiate
    * for data shipping.
    *
    * @return The datashipping lower bound.
    */
   public long getLowerBoundForDataShip();

   /**
    * Returns the upperbound for data shipping. It cannot move more than this many rows in order to be a candiate
    * for data shipping.
    *
    * @return The datashipping upper bound.
    */
   public long getUpperBoundForDataShip();

   /**
    * Returns the temporary table container path if this datasource uses temporary tables for data shipping.
    *
    * @return The temporary table container path.
    */
   public String getTempTableContainerPath();

   /**
    * Returns the temporary table prefix if this datasource uses temporary tables for data shipping.
    *
    * @return The temporary table prefix.
    */
   public String getDataShipTempTablePrefix();

   /**
    * Returns true if this library can handle star-schema joins (Currently, we assume that this is equal to whether
    * the datasource can drop tables - but it does not have to be the case).
    *
    * @return True if the adapter supports star-schema joins.
    */
   public boolean getSupportsStarSchema();

   /**
    * The maximum number of rows for the source side relation that can be sent to a target in a semi-join.
    *
    * @return The maximum number of rows for a row.
    */
   public String getMaxSourceSideCardinalityForSJ();

   /**
    * The ratio for which we can use between the two relations for a semi-join.
    *
    * @return The semij-join ratio.
    */
   public String getMinTargetToSourceRatioForSJ();

   /**
    * Returns the maximum number of OR enumerations to be allowed in a way that
    * allows semi-join rewrites.
    *
    * @return The maximum number of OR enumerations.
    */
   public int getMaxNumberForOrSyntax();

   /**
    * Gets the maximum length for a table name.
    *
    * @param ctx the transaction context
    * @return The maximum table name length.
    */
   public int getMaxTableNameLength(TransactionContext ctx);

   /**
    * Gets a string that describes the communication. For example, there could be reasons why two datasources
    * may be unable to communicate. For this, we will pass in the DataSource to discover what type of datasource
    * it is and see if it's possible. Then we tar it with the same broad-stroke.
    *
    * @return The link string.
    */
   public String getNativeLinkTo(DataSource ds);

   /**
    * Loads table resource cache per view table resource.
    *
    * @param table         The table to be refreshed.
    * @param view          The view table.
    * @param nrRows        The number of rows to limit.
    * @param meterListener The meter listener
    * @param transCtx      The transaction context.
    * @param doNative Do native loading or get each record of the value and return to caller.
    * @return The loading metrics.
    * @throws com.telrator.cdms.datasource.DataSource.CacheNativeLoadingNotSupportedException if doNative is not supported.
    */
   public CacheRefreshThread.Metrics loadViewCache(Table table, Table view, int nrRows, MeterListener meterListener, TransactionContext transCtx, boolean doNative) throws CacheNativeLoadingNotSupportedException, Exception;

   /**
    * Does any post processing at the end of a loadViewCache process that
    * implements this method, needed at the end, regardless of completion
    * finish due to error or success.
    *
    * @param success Whether this is called due to success or not.
    * @param table   The table for which the view cache was loaded.
    * @param txCtx   The transaction context.
    */
   public void postLoadViewCache(boolean success, Table table, TransactionContext txCtx);

   /**
    * Loads data into a given table.
    *
    * @param table  The table being loaded.
    * @param cols   The columns being loaded.
    * @param data   The column data being loaded.
    * @param origin The data origin.
    * @param rowLim The row limit.
    * @param transCtx      The transaction context.
    * @return The loading metrics.
    * @throws Exception
    */
   public CacheRefreshThread.Metrics loadData(Table table, List<Column> cols, Collection<TableCursor> data, Resource origin, Integer rowLim, TransactionContext transCtx) throws Exception;

   /**
    * Get an external data transfer that can be used to get the SQL for perform an external transfer between this
    * datasource and a non-local datasource. The connections are managed outside; therefore, the datasource should
    * be used only when we finish datashipping this dataset and other bindings are to be done.
    *
    * @return The datasource used for external transfer operations.
    */
   public DataTransfer createExternalDataTransfer();

   /**
    * Get an external data transfer that can be used to get the SQL for perform an external transfer between this
    * datasource and a non-local datasource. This data-transfer creation is facilitated but CIS Proxy
    * specific CIS interfaces. They might not be supported by all datasource types. It's an alternate way
    * to get a connection other than querying CIS's sub query for JDBC creds. Right now it's ODBC native transfer.
    *
    * @return A data transfer.
    */
   public CisProxyTransferTask createCISProxyDataTransferTask(TransferTask.ConcreteType dt);


   /**
    * Returns a DDLGen Listener for driver specific handling of generations.
    *
    * @param ddlgen
    * @return The DDLGenerator listener.
    */
   public DDLGenerator.Listener getListener(DDLGenerator ddlgen);

   /**
    * Gets a connection specific to this data source for the given transaction context, and different lomgin and password.
    * @param transactionContext The transaction context.
    * @return A connection specific to this datasource for given transaction context, login, and password.
    * @throws DataSourceException
    */
   public DataSourceConnection getDataSourceConnection(TransactionContext transactionContext, String login, String password) throws DataSourceException;

   /**
    * With a given set of compatible datatypes, you cn obtain the corresponding serializers,
    * but this information depends on the specifics. Generally, you need to find out the
    * source types and then match them to the sink (serializer) types. If there is no
    * strong match, get the default string serializer. If that is not possible,
    * then throw a CompilerException.
    * @param types From the variable source types, it picks the serializer compatible to
    * 	it from this library.
    * @return The compatible sinks (Serializers).
    */
   public NativeSerializer[] getNativeSerializers(PrimitiveDataType[] types);

}
