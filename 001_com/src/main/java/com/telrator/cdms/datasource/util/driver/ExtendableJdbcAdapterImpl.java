package com.telrator.cdms.datasource.util.driver;

/**
 * A JDBC adapter that other datasource adapters can extend.
 */
public class ExtendableJdbcAdapterImpl extends JdbcAdapterImpl implements ExtendableAdapter {

    /**
     * Built the same way as JdbcAdapterImpl. The marker interface is what getExtendableAdapters
     * selects on.
     */
    public ExtendableJdbcAdapterImpl(AdapterDefinition a, String moduleName, Class dataSourceClass, Class introspectorClass) {
        super(a, moduleName, dataSourceClass, introspectorClass);
    }
}
