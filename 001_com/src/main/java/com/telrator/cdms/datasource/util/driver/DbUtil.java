/*
 * Static helpers that read and write adapter definitions through the repository from
 * RepositoryManager's provider, turning failures into DataSourceException with a code for each
 * operation. It also hands out driver ids from one repository sequence that all callers share,
 * which is created on first use. isJdbcDriverLoaded reports whether a JDBC adapter's driver passes
 * the validator's driver check, and getModuleNames maps an adapter type to the module names to
 * look for.
 */
package com.telrator.cdms.datasource.util.driver;

import com.telrator.cdms.datasource.DataSourceCodes;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.jdbc.JdbcConstants;
import com.telrator.common.logging.Logger;
import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.RepositoryManager;
import com.telrator.server.repository.Sequence;

import java.util.List;

/**
 * DbUtil.java - Utility class that stores and loads adapters through the repository.
 */
public class DbUtil implements JdbcConstants, DataSourceCodes {

    private static final Logger logger = Logger.getLogger(DbUtil.class.getName());
    /**
     * Shared by every caller and set only inside the synchronized retriveNextDriverId, so only one
     * sequence object is created.
     */
    private static Sequence adapterId;


    /**
     * If getSequence throws, adapterId stays null and the next call tries again; any failure, from
     * creating the sequence or from getNextValue, comes back as CODE_NEXT_DRIVER_ID_EXCEPTION with
     * the cause attached.
     */
    public static synchronized int retriveNextDriverId() throws DataSourceException {
        try {
            if (adapterId == null) {
                Repository repo = RepositoryManager.Provider.getInstance().getRepository();
                adapterId = repo.getSequence("dsdriver.id", 1000, 1000L);
            }
            return (int)adapterId.getNextValue();
        } catch (Exception e) {
            throw new DataSourceException(CODE_NEXT_DRIVER_ID_EXCEPTION, new Object[]{e}, e);
        }
    }

    public static Adapter[] loadAdapters() throws DataSourceException {
        List<Adapter> adapters = null;

        try {
            adapters = RepositoryManager.Provider.getInstance().getRepository().getAdapters();

        } catch (Exception e) {
            throw new DataSourceException(CODE_LOAD_DRIVER_EXCEPTION, new Object[]{e}, e);
        }

        // Copies the repository list into an array of the same size, in the list's own order.
        return adapters.toArray(new Adapter[adapters.size()]);
    }

    /**
     * Never throws: "Generic JDBC" counts as loaded without any check, and every other adapter
     * counts as loaded only if validateDriverClass succeeds. On failure a DB2_Type2 adapter is
     * logged only at debug level, while any other adapter gets an info message and, at debug
     * level, the exception too.
     */
    public static boolean isJdbcDriverLoaded(JdbcAdapter adapter) {
        boolean loaded = false;
        try {
            if (adapter.getAdapterName().equals("Generic JDBC")) {
                return true;
            }
            JdbcAdapterValidator.validateDriverClass(adapter);
            loaded = true;
        } catch (Exception e) {
            if ("DB2_Type2".equals(adapter.getAdapterType())) {
                if (logger.isDebug()) {
                    logger.debug("WARNING: Unable to load JDBC driver for '"
                             + adapter.getAdapterName()
                             + "': DB2 client may " + "not be set up correctly for JDBC driver to "
                             + "work correctly.");
                }
                return false;
            }
            logger.info("The adapter for '" + adapter.getAdapterName()
                     + "' has not been installed. For details on adapter "
                     + "installation, see the Installation Guide.");
            if (logger.isDebug()) {
                logger.debug(e);
            }
            return false;
        }
        return loaded;
    }

    /**
     * Only RepositoryException is wrapped here; add, update and delete all use the same code, with
     * the adapter name and the cause as arguments.
     */
    public static void addAdapter(AdapterDefinition adapter) throws DataSourceException {
        try {
            RepositoryManager.Provider.getInstance().getRepository().insertAdapter(adapter);

        } catch (RepositoryException e) {
            throw new DataSourceException(CODE_PERSISTE_DRIVER_EXCEPTION, new Object[]{adapter.getAdapterName(), e}, e);
        }
    }

    public static void updateAdapter(AdapterDefinition adapter) throws DataSourceException {
        try {
            RepositoryManager.Provider.getInstance().getRepository().updateAdapter(adapter);

        } catch (RepositoryException e) {
            throw new DataSourceException(CODE_PERSISTE_DRIVER_EXCEPTION, new Object[]{adapter.getAdapterName(), e}, e);
        }
    }

    public static void deleteAdapter(AdapterDefinition adapter) throws DataSourceException {
        try {
            // The repository delete takes only the id, so the definition's other fields do not
            // matter here.
            RepositoryManager.Provider.getInstance().getRepository().deleteAdapter(adapter.getId());

        } catch (RepositoryException e) {
            throw new DataSourceException(CODE_PERSISTE_DRIVER_EXCEPTION, new Object[]{adapter.getAdapterName(), e}, e);
        }
    }

    /**
     * Matching is case-insensitive. A special type gets one fixed name; for example "driver" gives
     * "cis_driver". Any other type gets four candidates, with the adapter's own module name first.
     * For example, " Sybase IQ " is trimmed, lowercased and has its spaces turned into
     * underscores, giving "sybase_iq", then "cis_ds_sybase_iq", "app_ds_sybase_iq" and
     * "ext_ds_sybase_iq".
     */
    public static String[] getModuleNames(JdbcAdapter adapter) {
        String adapterType = adapter.getAdapterType();

        if ("Customproc".equalsIgnoreCase(adapterType) || "Driver".equalsIgnoreCase(adapterType) || "Test".equalsIgnoreCase(adapterType)) {
            return new String[]{"cis_"+adapterType.toLowerCase()};

        } else if ("SqlServer".equalsIgnoreCase(adapterType)) {
            return new String[]{"cis_ds_mssql"};

        } else if ("MsAccess".equalsIgnoreCase(adapterType)) {
            return new String[]{"cis_ds_access"};

        } else if ("MsExcel".equalsIgnoreCase(adapterType)) {
            return new String[]{"cis_ds_excel"};

        } else if ("OracleEBS".equalsIgnoreCase(adapterType)) {
            return new String[]{"app_ds_oa"};
        }

        String baseName = adapterType.trim().toLowerCase().replaceAll(" ", "_");
        return new String[]{adapter.getModuleName(), "cis_ds_"+baseName, "app_ds_"+baseName, "ext_ds_"+baseName};
    }
}
