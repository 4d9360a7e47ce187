/*
 * Unchecked exception for data source errors, tagged with the datasource module name and a numeric
 * message id, with up to three message parameters and an optional cause. Its message texts are
 * looked up through the bundle parameters of DataSourceResources.
 */
package com.telrator.server.ds;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.ResourceBundleFactory;

/**
 * Datasource Exceptions
 *
 */


public class DataSourceException extends CompositeRuntimeException {

    /**
     * Same value as DataSourceResources.MODULE, so the exception and its resource bundle share one
     * module name.
     */
    public static final String MODULE_NAME = "datasource";

    public DataSourceException(int messageId) {
        super(MODULE_NAME,messageId);
    }

    public DataSourceException(int messageId, Object p0) {
        super(MODULE_NAME,messageId,p0);
    }

    public DataSourceException(int messageId, Object p0, Object p1) {
        super(MODULE_NAME,messageId,p0,p1);
    }

    public DataSourceException(int messageId, Object p0, Object p1, Object p2) {
        super(MODULE_NAME,messageId,p0,p1,p2);
    }

    public DataSourceException(Throwable cause, int messageId) {
        super(MODULE_NAME,cause,messageId);
    }

    public DataSourceException(Throwable cause, int messageId, Object p0) {
        super(MODULE_NAME,cause,messageId,p0);
    }

    public DataSourceException(Throwable cause, int messageId, Object p0, Object p1) {
        super(MODULE_NAME,cause,messageId,p0,p1);
    }

    public DataSourceException(Throwable cause, int messageId, Object p0, Object p1, Object p2) {
        super(MODULE_NAME,cause,messageId,p0,p1,p2);
    }

    public DataSourceException(Throwable cause) {
        super(MODULE_NAME,cause);
    }

	/**
	 * Directs message lookup to the datasource bundle, where each message id maps to a text
	 * template.
	 */
	@Override
	public ResourceBundleFactory getBundleFactory() {
		return DataSourceResources.getBundleParams();
	}

}
