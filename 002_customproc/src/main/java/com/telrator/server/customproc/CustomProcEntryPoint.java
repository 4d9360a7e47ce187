package com.telrator.server.customproc;

import com.telrator.cdms.services.dlm.AbstractAdapterDlmEntryPoint;
import com.telrator.cdms.services.dlm.DlmException;
import com.telrator.common.logging.Logger;
import com.telrator.server.customproc.resources.CustomProcMessageKeys;

/**
 * The entry point for the custom java procedure adapter.
 */
public class CustomProcEntryPoint extends AbstractAdapterDlmEntryPoint
        implements CustomProcMessageKeys
{
    private Logger mLogger = Logger.getLogger(CustomProcEntryPoint.class);

    /**
     * Get Data Source Class.
     *
     * @return the data source class
     */
    protected Class getDataSourceClass()
    {
        // The data source and introspector classes returned here are what this module hands to the
        // adapter framework.
        return CustomProcDataSource.class;
    }

    /**
     * Get the introspector class.
     *
     * @return the introspector class
     */
    protected Class getIntrospectorClass()
    {
        return CustomProcIntrospector.class;
    }

    /**
     * Get the name.
     *
     * @return the string name of the adapter
     */
    protected String getAdapterName()
    {
        return "Custom Java Procedure";
    }

    /**
     * Get the adapter type.
     *
     * @return the adapter type
     */
    protected String getAdapterType()
    {
        // Must stay equal to the type set in the CustomProcDataSource constructor.
        return "CustomProc";
    }

    public CustomProcEntryPoint()
    {
        super();
    }

    /**
     * Nothing is released on unload. Loaders cached in the static map of CustomProcDataSource stay
     * there.
     */
    public void unload(String moduleName) throws DlmException
    {
    }

    public void register(String moduleName) throws DlmException
    {
    }

    public void unregister(String moduleName) throws DlmException
    {
    }
}
