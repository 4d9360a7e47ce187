package com.telrator.cdms.datasource;

import com.telrator.cdms.datasource.util.mgmtconsole.DataSourceRequest;

/**
 * Monitor used to record activity on a connection.
 *
 * The individual methods should be kept simple and quick to prevent any slowdowns to the 
 * currently executing Request.
 * 
 */
public interface DataSourceRequestMonitor
{
    /**
     * Create a Request, setting the request type.
     * @param requestType from {@link DataSourceConstants}
     */
    DataSourceRequest createRequest(byte requestType);

    /**
     * Create a Request, setting the request type and id.
     * @param requestType from {@link DataSourceConstants}
     * @param requestId
     */
    DataSourceRequest createRequest(byte requestType, long requestId);

    /**
     * Create a Request, setting the name and request type.
     * @param requestType from {@link DataSourceConstants}
     * @param requestString
     * @param requestId
     */
    DataSourceRequest createRequest(byte requestType, 
                                    String requestString, 
                                    long requestId);

    /**
     * Create a Request, setting the name and request type and parentId.
     * @param requestType from {@link DataSourceConstants}
     * @param requestString
     * @param requestId
     * @param parentId
     */
    DataSourceRequest createRequest(byte requestType, 
                                    String requestString, 
                                    long requestId,
                                    long parentId);

    /**
     * Check to see if the data source for this request can currently be accessed, 
     * i.e. is not disabled or down.
     *
     */
    void checkDataSourceState(DataSourceRequest request)
    throws IafException;

    /**
     * A request completed successfully.
     * @param request the Request object
     */
    void updateSucceededRequest(DataSourceRequest request);

    /**
     * A request completed with an error.
     * @param request the Request object
     */
    void updateFailedRequest(DataSourceRequest request);
}
