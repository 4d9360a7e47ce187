/*
 * Builds a JDBC adapter whose raw capabilities are copied once, at construction, from another
 * adapter found through the AdapterManager singleton. The delegate's name is looked up in the
 * supplied map, keyed by this adapter's own name.
 */
package com.telrator.cdms.datasource.util.driver;

import com.telrator.cdms.datasource.DataSourceException;

import java.util.HashMap;
import java.util.Map;

/**
 * An adapter which returns capabilities based on another adapter.
 *
 */
public class CapabilitiesDelegatingJdbcAdapter extends ExtendableJdbcAdapterImpl {

     Adapter delegatedAdapter;
     String delegateAdapterName;
     Map<String, String> adapterNameTodelegateNames;

     /**
      * A shallow copy: later changes to the delegate's map do not show here, but the values
      * themselves are shared.
      */
     final Map rawCapabilties;

    public CapabilitiesDelegatingJdbcAdapter(AdapterDefinition adapterDef,
            String moduleName, Class dataSourceClass, Class introspectorClass, Map<String, String> adapterNameTodelegateNames) {
        super(adapterDef, moduleName, dataSourceClass, introspectorClass);
        this.adapterNameTodelegateNames = adapterNameTodelegateNames;
        this.delegateAdapterName = adapterDef.getAdapterName();
        try {
           // Any failure, including a delegate map that is not a HashMap, is rethrown as
           // RuntimeException, so construction fails.
           this.delegatedAdapter = AdapterManager.Provider.getInstance().getAdapter(this.adapterNameTodelegateNames.get(delegateAdapterName));
           this.rawCapabilties = (Map) ((HashMap)delegatedAdapter.getRawCapabilities()).clone();
        } catch (Exception e) {
           throw new RuntimeException(e);
        }

    }

    /**
     * Returns the clone of delegated Adapter Capabilities
     */
    @Override
    public Map getRawCapabilities() throws DataSourceException
    {
        // The same map object is returned on every call, so changes made by one caller are seen by
        // later callers.
        return rawCapabilties;
    }

}
