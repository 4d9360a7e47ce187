/*
 * Resource bundle holding the datasource module's message texts keyed by message id, with one
 * shared static set of bundle parameters built from this class's name and class loader.
 */
package com.telrator.server.ds;

import com.telrator.common.CompositeResourceBundle;
import com.telrator.common.ResourceBundleParams;

public class DataSourceResources extends CompositeResourceBundle {

	@Override
	public String getDomain() {
		return MODULE;
	}

    public static final String MODULE = "datasource";
    private static final ResourceBundleParams bundleParams = new ResourceBundleParams(DataSourceResources.class.getName(), DataSourceResources.class.getClassLoader(), MODULE);

    public static final int ERROR_INTERNAL                  = 1900001;
    public static final int ERROR_INSTANTIATE_CLASS         = 1900002;


	/**
	 * Each key is the message id as a decimal string, so ERROR_INTERNAL becomes "1900001"; the
	 * quoted placeholders take the message parameters.
	 */
	static final Object [][] CONTENTS =
    {
        {Integer.toString(ERROR_INTERNAL),                  "Internal error \"{0}\"."},
        {Integer.toString(ERROR_INSTANTIATE_CLASS),         "Error creating an instance of class \"{0}\" for data source type \"{1}\"."}
    };

	@Override
	public Object[][] getContents() {
		return CONTENTS;
	}

	public static ResourceBundleParams getBundleParams() {
		return bundleParams;
	}
	public static CompositeResourceBundle getBundle() {
		return bundleParams.getBundle(null);
	}

}
