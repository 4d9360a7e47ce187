package com.telrator.cdms.datasource;

import com.telrator.cdms.datasource.util.driver.Adapter;
import com.telrator.cdms.datasource.util.mgmtconsole.DataSourceRequestSummary;
import com.telrator.common.services.Provided;
import com.telrator.common.services.SingletonProvider;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryConnection;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DataSourceManager 
extends Provided, DataSourceCodes, DataSourceConstants
{
    /**
     * Shared instance. Callers in this package obtain it through Provider.getInstance().
     */
    final SingletonProvider<DataSourceManager> Provider =
        new SingletonProvider<DataSourceManager>(DataSourceManager.class);

    List<Adapter> getInternalAdapters();

    /**
     * Listeners receive the id of each newly created data source.
     */
    void addDataSourceManagerListenerHack(DataSourceManagerListenerHack listener);

    void removeDataSourceManagerListenerHack(DataSourceManagerListenerHack listener);

    /**
     * Creates a data source.
     *
     * @param repositoryContext
     * @param container - the folder to put the data source into.
     * @param properties Properties for the data source  
     * @return DataSource - the newly created data source
     * @throws DataSourceException
     */
    public DataSource createDataSource(
            RepositoryConnection repositoryContext, 
            Container         container,
            Map properties)
        throws DataSourceException;

    /**
     * Introspect and add the contents of a data source to the repository.
     * 
     * @param dataSourceId
     * @param introspectionParameters
     * @param repositoryContext
     * @return DataSource - the introspected data source
     * @throws DataSourceException
     */
    public DataSource introspectDataSource(
            int               dataSourceId, 
            Map               introspectionParameters, 
            RepositoryConnection repositoryContext,
            Container         container)
        throws DataSourceException;
    
    /**
     * Modify the properties of a data source.
     *
     * @param dataSourceId
     * @param dataSourceParameters Property changes
     * @param repositoryContext
     * @return DataSource - the modified data source
     * @throws DataSourceException
     */
    @Deprecated
	@NotNull
    public DataSource editDataSource(
			int dataSourceId, 
			@Nullable
			Map dataSourceParameters,
    		@NotNull 
			RepositoryConnection repositoryContext)
    	throws DataSourceException;

    /**
     * Get a data source.
     *
     * @param dataSourceId - id of data source to get
     * @return DataSource - returned data source object
     * @throws DataSourceException
     */
    public DataSource getDataSource(
    		int dataSourceId, 
    		RepositoryConnection repositoryContext)
        throws DataSourceException;

    /**
     * test a data source.
     *
     * @param properties Properties for the data source  
     * @param typeOrClassName The adapter type or implementing class name
     * @param repositoryContext The context for this query
     * @throws DataSourceException Generic DataSourceException
     */
    void testConnectivity(
    		Map properties, 
    		String typeOrClassName, 
    		RepositoryConnection repositoryContext)
        throws DataSourceException;
    
    /**
     * test a pre-existing data source.
     *
     * @param dataSourceId - id of the data source to test
     * @throws DataSourceException
     */
    public void testConnectivity(
    		int dataSourceId, 
    		RepositoryConnection repositoryContext)
        throws DataSourceException;

    /**
     * Returns true if is datasource connected (no login required)
     *
     * @param dataSourceId - dataSourceId of the data source connected (no login required)
     * @param repositoryContext The context for this query
     */
    public boolean isDatasourceConnected(
    		int dataSourceId, 
    		RepositoryConnection repositoryContext);
    
    /**
     * Returns true if is datasource is physical or physical group (false if virtual).
     *
     * @param dataSourceId - dataSourceId of the data source to test.
     * @param repositoryContext The context for this query.
     */
    public boolean isPhysical(
    		int dataSourceId,
    		RepositoryConnection repositoryContext);

    /**
     * test all the physical data sources and record their results.
     *
     * 
     * @throws DataSourceException
     * @return Map (key= data source path, value = status);
     */
    public Map<String, String> testAllDataSources(RepositoryConnection repositoryContext)
        throws DataSourceException;
        
    /**
     * Invoked to return data source table model
     * @param repositoryContext
     * @return
     */
    DataSourceConsoleData getDataSourceConsoleData(RepositoryConnection repositoryContext)
    	throws DataSourceException;

    String getDataSourceStatus( DataSource ds );

    /**
     * List all data sources.
     *
     * @param repositoryContext
     * @return
     */
    public List<Metadata> getAllDataSources(RepositoryConnection repositoryContext);

    /**
	 * List all the physical data sources.
	 *
	 * @param repositoryContext
	 * @return
	 * @throws DataSourceException
	 */
    public List<DataSource> getAllPhysicalDataSources(RepositoryConnection repositoryContext)
        throws DataSourceException;
    	
    /**
     * List all virtual/virtual group data sources
     * 
	 * @param repositoryContext
	 * @return
	 * @throws DataSourceException
     */
    public List<DataSource> getAllVirtualDataSources(RepositoryConnection repositoryContext)
    	throws DataSourceException;

    /**
     * Called by DataSourceEventLogger after every logged down event. The row is addressed by data
     * source id, not by path.
     */
    void setConsoleRowDownStatus(int dataSourceId);

    /**
     * Called by DataSourceEventLogger only when an up event is actually logged. It is not called
     * while the path's last logged state is already up.
     */
    void setConsoleRowUpStatus(int dataSourceId );

    /**
     * Return the module for given datasource type 
     * @param typeOrClassName Adapter type or adapter class name
     * @return
     */
    String getDataSourceModule( String typeOrClassName)
        throws DataSourceException;

    int getCacheDataSourceId();

 
    /**
     * Get the request summary for the given dataSource.
     *
     * @param dataSourceId dataSource id
     * @throws DataSourceException
     */
 
    DataSourceRequestSummary getDataSourceRequestSummary( int dataSourceId )
        throws DataSourceException;

    /**
     * Builds the summary from a caller-supplied request list. The list is raw, so its element type
     * is not checked at compile time.
     */
    DataSourceRequestSummary getDataSourceRequestSummary( List requests, int dataSourceId );

    long getTotalBytesIn();
    
    long getTotalBytesOut();

    /**
     * Returned as long, while the console data totals totReq and totActiveReq are int.
     */
    long getTotalDataSourceRequests() throws DataSourceException;

    long getActiveDataSourceRequests() throws DataSourceException;

    TableDisplayModel getTableDisplayModel(String idKey);

    void processEvent(String requestId, String status, Map<String, Object> infoMap)
        throws DataSourceException;

    /**
     * Table display models are held by idKey. Register, update and unRegister all address the same
     * key.
     */
    void registerTableDisplay(String idKey, TableDisplayModel tableModel) throws DataSourceException;

    void unRegisterTableDisplay(String idKey);

    void updateTableDisplay(String idKey, TableDisplayModel tableModel) throws DataSourceException;

    void fixDataSourceProperties( Map properties ) throws DataSourceException;
}
