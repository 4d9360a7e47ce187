package com.telrator.cdms.datasource.util.driver;

import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.jdbc.JdbcConstants;

import java.sql.Driver;
import java.util.Iterator;

/**
 * A Jdbc Adapter implementation that allows settings modifications and lazily loads its JDBC driver.
 */
public class JdbcAdapterImpl extends AdapterImpl implements JdbcAdapter, JdbcConstants {

    /**
     * Loaded on first request and then reused. If loading throws, the field stays null and the
     * next call tries again.
     */
    private volatile Driver driver;

    /**
     * Constructor
     * @param a AdapterDefinition object
     * @param moduleName
     * @param dataSourceClass
     * @param introspectorClass
     */
    public JdbcAdapterImpl(AdapterDefinition a, String moduleName,
            Class dataSourceClass, Class introspectorClass) {
        super(a, moduleName, dataSourceClass, introspectorClass);
    }

    /**
     * Constructor
     * @param a AdapterDefinition object
     * @param moduleName
     * @param dataSourceClass
     * @param introspectorClass
     * @param createSystemDir
     */
    public JdbcAdapterImpl(AdapterDefinition a, String moduleName,
            Class dataSourceClass, Class introspectorClass,
            boolean createSystemDir) {
        super(a, moduleName, dataSourceClass, introspectorClass, createSystemDir);
    }

    /**
     * The Constructor for subclasses.
     * @param a AdapterDefinition object
     * @param createSystemDirectory
     */
    protected JdbcAdapterImpl(AdapterDefinition a, boolean createSystemDirectory) {
        super(a, createSystemDirectory);
    }

    @Override
    public void setAdapterProperty(AdapterProperty ap) {
        // Only properties already present are changed, matched by name; a new name is not added.
        // All entries with that name get the value.
        Iterator<AdapterProperty> iter = this.properties.iterator();
        while (iter.hasNext()) {
            AdapterProperty aptmp = iter.next();
            if (aptmp.getName().equals(ap.getName())) {
                aptmp.setValue(ap.getValue());
            }
        }
    }

    /**
     * Returns instance of a JDBC driver represented by this adapter
     *
     * @return JDBC Driver
     */
    @Override
    public Driver getJdbcDriver() throws DataSourceException {
        // The second null check inside the block keeps two threads from both loading the driver.
        if (driver == null) {
            synchronized (this) {
                if (driver == null) {
                    driver = JdbcDriverClassLoaderUtil.loadJdbcDriver(this);
                }
            }
        }

        return driver;
    }
}
