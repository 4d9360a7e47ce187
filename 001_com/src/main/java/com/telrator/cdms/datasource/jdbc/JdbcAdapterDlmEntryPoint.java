package com.telrator.cdms.datasource.jdbc;

import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.util.driver.Adapter;
import com.telrator.cdms.datasource.util.driver.AdapterManager;
import com.telrator.cdms.datasource.util.driver.AdapterProperty;
import com.telrator.cdms.datasource.util.driver.CustomJdbcAdapter;
import com.telrator.cdms.datasource.util.driver.CustomJdbcAdapterImpl;
import com.telrator.cdms.datasource.util.driver.DbUtil;
import com.telrator.cdms.datasource.util.driver.ExtendableJdbcAdapterImpl;
import com.telrator.cdms.datasource.util.driver.JdbcAdapter;
import com.telrator.cdms.services.dlm.DlmEntryPoint;
import com.telrator.cdms.services.dlm.DlmException;

import java.util.Arrays;

/**
 * The entry point of a JDBC adapter module (cis_ds_&lt;type&gt; under apps/dlm). The adapters
 * themselves are stored in the repository; loading the module hands it to those of them whose
 * module names (DbUtil.getModuleNames) include it, so that their capabilities are read from the
 * module's conf folder and their drivers through its class loader. Custom adapters stored over
 * them are built once their parent has the module, since their definitions are read from it.
 */
public class JdbcAdapterDlmEntryPoint implements DlmEntryPoint {

  public void register(String moduleName) throws DlmException {
  }

  public void load(String moduleName) throws DlmException {
    AdapterManager mgr = AdapterManager.Provider.getInstance();
    try {
      for (Adapter adapter : mgr.getAdapters()) {
        if (adapter instanceof JdbcAdapter && adapter.getModuleName() == null
            && Arrays.asList(DbUtil.getModuleNames((JdbcAdapter) adapter)).contains(moduleName)) {
          mgr.updateAdapter(new ExtendableJdbcAdapterImpl(adapter, moduleName, JdbcDataSource.class, JdbcIntrospector.class),
              false, true);
        }
      }
      for (Adapter adapter : mgr.getAdapters()) {
        AdapterProperty parentName = adapter.getAdapterProperty("adapterParentName");
        Adapter parent = parentName == null ? null : mgr.getAdapter(parentName.getValue(), false);
        if (!(adapter instanceof CustomJdbcAdapter) && parent != null && moduleName.equals(parent.getModuleName())) {
          mgr.updateAdapter(new CustomJdbcAdapterImpl(adapter), false, true);
        }
      }
    } catch (DataSourceException e) {
      throw new DlmException(e);
    }
  }

  public void unload(String moduleName) throws DlmException {
  }

  public void unregister(String moduleName) throws DlmException {
  }
}
