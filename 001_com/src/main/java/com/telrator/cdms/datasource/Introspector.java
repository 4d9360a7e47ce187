package com.telrator.cdms.datasource;

import com.telrator.cdms.datasource.metainfo.Capabilities;
import com.telrator.cdms.datasource.util.report.ReportHandler;
import com.telrator.common.repository.PathTypeSubtype;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Metadata;
import com.telrator.server.request.TransactionContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Interface for introspecting a data source.
 */
@Deprecated
public interface Introspector {

	/**
	 * Return true if incremental introspection is supported, and false otherwise.
	 * @return true if incremental introspection is supported, and false otherwise.
	 */
	boolean isIncrementalIntrospectionSupported();

	/**
	 * Set the paths for which we should do incremental introspection.
	 * @param paths paths to introspect.
	 */
	void setIncrementalIntrospectionPaths(@Nullable Collection<PathTypeSubtype> paths);

	/**
	 * Returns the children of the metadata.
	 * @param metadata the metadata.
	 * @return the children of the metadata.
	 * @throws DataSourceException If error occurs.
	 */
    Metadata [] introspectChildren(Metadata metadata)
            throws DataSourceException;

    /**
     * Introspect the data source.
     * @return the container that is the root context.
     * @throws DataSourceException If error occurs.
     */
    Container introspectDataSource()
            throws DataSourceException;

    /**
     * Returns the data source this introspector works on.
     */
    DataSource getDataSource();

    /**
     * Introspect the data source.
     * @param notCheckedMetaInfos the objects that haven't been validated as being introspected.
     * @return the container that is the root context.
     * @throws DataSourceException If error occurs.
     */
    @Deprecated
    Container introspectDataSource( Map<Metadata, Object> [] notCheckedMetaInfos )
            throws DataSourceException;

    /**
     * Cancel the introspect.
     * @return true if canceling the introspect was successful.
     */
    boolean cancelIntrospection();

    /**
     * Get the processing report from introspection.
     * @return the processing report.
     */
    String getIntrospectReport();

    /**
     * Re-introspect the data source.
     * @param reportHandler the report handler.
     * @return the container that is the root context.
     * @throws DataSourceException If error occurs.
     */
    Container reintrospectDataSource( ReportHandler reportHandler )
            throws DataSourceException, InterruptedException;

    /**
     * Get the process report handler from introspection.
     * @return the process report handler.
     * @throws DataSourceException If error occurs.
     */
    ReportHandler getIntrospectReportHandler()
            throws DataSourceException;

    /**
     * Return a pointer to the warnings or null if no process occurred.
     * @return a pointer to the warnings or null if no process occurred.
     * @deprecated
     */
    @Deprecated
    String [] getIntrospectWarnings();

    /**
     * Cancel re-introspection.
     * @return true if canceling re-introspection was successful.
     */
    boolean cancelReintrospection();

    /**
     * Declared to throw InterruptedException, the same checked exception as
     * reintrospectDataSource, so that path can call it without wrapping.
     */
    void assertNotCancel() throws InterruptedException;

    /**
     * Takes the caller's transaction context. Failures are reported as DataSourceException.
     */
    Capabilities getCapabilities(TransactionContext tcontext) throws DataSourceException;

    /**
     * Takes the selection states to apply. Failures are reported as DataSourceException.
     */
    void commit(List<SelectionState> selections) throws DataSourceException;

    /**
     * Returns the introspection progress as a string.
     */
    String getIntrospectProgress();

    /**
     * Retrieve the current introspection state.
     * @return the current state
     */
    int getState();

    /**
     * Clear any previous introspection exception.
     */
    void clearException();

}
