/*
 * Checks a JdbcAdapter in two stages. validateProps requires certain properties to exist with
 * non-null values, and validateDriverClass loads the driver and asks it whether it accepts the
 * adapter's URL pattern. Each failed check throws a DataSourceException whose code names what was
 * missing or rejected, with the adapter name as an argument.
 */
package com.telrator.cdms.datasource.util.driver;

import com.telrator.cdms.datasource.DataSourceCodes;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.jdbc.JdbcConstants;

import java.sql.Driver;

/**
 * JdbcAdapterValidator.java - Responsible for validating JdbcAdapter state.
 */
public class JdbcAdapterValidator implements JdbcConstants, DataSourceCodes {

    /**
     * Check to make sure the adapter is valid.
     *
     * @param adapter
     * @throws DataSourceException
     */
    public static void validateAdapter(JdbcAdapter adapter) throws DataSourceException {
        // Properties are checked first, so by the time the driver check reads urlPattern, that
        // property is known to exist with a value; the one exception is MsAccess and MsExcel,
        // which skip both the property checks and the URL check.
        validateProps(adapter);
        validateDriverClass(adapter);
    }

    /**
     * Check to make sure the adapter properties are valid.
     *
     * @param adapter
     * @throws DataSourceException
     */
    protected static void validateProps(AdapterDefinition adapter) throws DataSourceException {
        // These comparisons are case-sensitive, unlike the matching in DbUtil.getModuleNames.
        if (!"MsAccess".equals(adapter.getAdapterType()) && !"MsExcel".equals(adapter.getAdapterType())) {
            AdapterProperty property;

            property = adapter.getAdapterProperty("jarUrls");
            // jarUrls is required only for custom adapters; a missing property and a null value
            // give the same code, while an empty string passes.
            if (CustomJdbcAdapter.class.isInstance(adapter)) {
                if (property == null) {
                    throw new DataSourceException(CODE_MISSING_JAR_URL_EXCEPTION, new Object[]{adapter.getAdapterName()});
                }

                String value = property.getValue();

                if (value == null) {
                    throw new DataSourceException(CODE_MISSING_JAR_URL_EXCEPTION, new Object[]{adapter.getAdapterName()});
                }
            }

            // driverClass and urlPattern are required for every type other than MsAccess and
            // MsExcel, custom or not.
            property = adapter.getAdapterProperty("driverClass");

            if (property == null) {
                throw new DataSourceException(CODE_MISSING_DRIVER_CLASSNAME_EXCEPTION, new Object[]{adapter.getAdapterName()});
            }

            String value = property.getValue();
            if (value == null) {
                throw new DataSourceException(CODE_MISSING_DRIVER_CLASSNAME_EXCEPTION, new Object[]{adapter.getAdapterName()});
            }

            property = adapter.getAdapterProperty("urlPattern");

            if (property == null) {
                throw new DataSourceException(CODE_MISSING_URL_PATTERN_EXCEPTION, new Object[]{adapter.getAdapterName()});
            }

            String urlPatternValue = property.getValue();
            if (urlPatternValue == null) {
                throw new DataSourceException(CODE_MISSING_URL_PATTERN_EXCEPTION, new Object[]{adapter.getAdapterName()});
            }
        }
    }

    /**
     * Check to make sure we can get the driver class and accepts the url pattern
     * for a given JDBC driver
     *
     * @param adapter
     * @throws DataSourceException
     */
    protected static void validateDriverClass(JdbcAdapter adapter) throws DataSourceException {
        // Any DataSourceException raised while loading the driver passes through unchanged.
        Driver sqlDriver = adapter.getJdbcDriver();
        if (sqlDriver == null) {
            throw new DataSourceException(CODE_NULL_JDBC_DRIVER_EXCEPTION, new Object[]{adapter.getAdapterName()});
        }
        // The listed types only need their driver to load; their URL pattern is never passed to
        // acceptsURL.
        if (!"MsAccess".equals(adapter.getAdapterType()) && !"MsExcel".equals(adapter.getAdapterType()) &&
            !"Netezza".equals(adapter.getAdapterType()) && !"Vertica".equals(adapter.getAdapterType()) &&
            !"PostgreSQL".equals(adapter.getAdapterType()) && !"DB2".equals(adapter.getAdapterType()) && !"Informix".equals(adapter.getAdapterType()) &&
            !"Greenplum".equals(adapter.getAdapterType())) {
            AdapterProperty urlPatternProp = adapter.getAdapterProperty("urlPattern");
            try {
                // A custom adapter whose driver returns false still passes, for example; only a
                // thrown exception fails it, whereas a non-custom adapter that gets false fails
                // with CODE_INVALID_URL_PATTERN_EXCEPTION.
                if (!sqlDriver.acceptsURL(urlPatternProp.getValue()) && !CustomJdbcAdapter.class.isInstance(adapter)) {
                    throw new DataSourceException(CODE_INVALID_URL_PATTERN_EXCEPTION, new Object[]{adapter.getAdapterName(), urlPatternProp
                        .getValue()});
                }
            } catch (DataSourceException e) {
                // Rethrown as is, so the catch below does not wrap the validator's own exception a
                // second time.
                throw e;
            } catch (Exception e) {
                // Any other exception, such as an SQLException from acceptsURL, is wrapped with
                // the adapter name, the pattern and the cause.
                throw new DataSourceException(CODE_UNABLE_TO_VALIDATE_URL_PATTERN_EXCEPTION, new Object[]{adapter.getAdapterName(), urlPatternProp
                    .getValue(), e}, e);
            }
        }
    }
}
