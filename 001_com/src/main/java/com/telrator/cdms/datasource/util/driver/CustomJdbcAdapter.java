package com.telrator.cdms.datasource.util.driver;

import com.telrator.cdms.datasource.DataSourceException;

import java.sql.Driver;
import java.util.Map;

/**
 * Extension specification for {@link Adapter} class with JDBC specific functions.
 */
public interface CustomJdbcAdapter
    extends Adapter {

	/**
	 * Returns the Adapter Parent name.
	 *
	 * @return the Adapter Parent name
	 */
	@Override
	String getParentAdapterName();

	/**
	 * Sets the Adapter Parent name.
	 * @param parentName the new Adapter Parent name
	 */
	void setParentAdapterName(String parentName);

	/**
	 * Returns the JDBC driver.
	 *
	 * @return the JDBC driver
	 * @throws DataSourceException if the driver cannot be obtained
	 */
	Driver getJdbcDriver() throws DataSourceException;

	/**
	 * Returns the JDBC driver class name
	 *
	 * @return the JDBC driver class name
	 */
	String getDriverClassName();

	/**
	 * Sets the JDBC driver class name.
	 *
	 * @param driverClassName the new JDBC driver class name
	 */
	void setDriverClassName(String driverClassName);

    /**
     * Gets the driver connection URL pattern.
     *
     * @return the driver connection URL pattern.
     */
    String getDriverConnectionURLPattern();

    /**
     * Sets the driver connection URL pattern.
     *
     * @param driverConnectionURLPattern - the driver connection URL pattern.
     */
    void setDriverConnectionURLPattern(String driverConnectionURLPattern);

	/**
	 * Returns the instance of {@link JdbcAdapter} on which this class is extends from.
	 * @return The {@link JdbcAdapter} instance
	 */
	JdbcAdapter getParentJdbcAdapter();

	/**
	 * Deletes the CustomAdapter Directory.
	 */
	void deleteDirectoryStructure();

    /**
	 * Writes a simulated values file based on the JDBC Driver's properties.
	 *
	 * @param jdbcDriverCapabilities The Map containing keys and default values of the custom capabilities.
	 */
    void generateValueFile(Map jdbcDriverCapabilities);
}
