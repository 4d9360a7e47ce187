/*
 * Registers a named data-source adapter with the shared adapter manager when a module is loaded.
 * load records the module name and calls setupAdapters, which updates an adapter already
 * registered under the subclass's name or else creates and adds a new one. Subclasses supply the
 * name, the type and the data-source and introspector classes. Data-source errors are rethrown as
 * DlmException.
 */
package com.telrator.cdms.services.dlm;

import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.cdms.datasource.util.driver.Adapter;
import com.telrator.cdms.datasource.util.driver.AdapterDefinition;
import com.telrator.cdms.datasource.util.driver.AdapterDefinitionImpl;
import com.telrator.cdms.datasource.util.driver.AdapterImpl;
import com.telrator.cdms.datasource.util.driver.AdapterManager;

public abstract class AbstractAdapterDlmEntryPoint implements DlmEntryPoint {

    private String moduleName;

    /**
     * {@inheritDoc}
     */
    @Override
    public void load(final String moduleName) throws DlmException {
        try {
            // The module name must be stored before setupAdapters runs, because it is passed to
            // each AdapterImpl built there.
            this.moduleName = moduleName;
            setupAdapters();
        }
        catch (final DataSourceException e) {
            throw new DlmException(e);
        }
    }

    protected abstract Class getDataSourceClass();
    protected abstract Class getIntrospectorClass();

    protected abstract String getAdapterName();
    protected abstract String getAdapterType();

    /**
     * Registers the adapter, updating it if it already exists.
     * @throws DataSourceException
     */
    protected void setupAdapters() throws DataSourceException {
        AdapterManager mgr = AdapterManager.Provider.getInstance();

        String adapterName = getAdapterName();
        String adapterType = getAdapterType();

        // An existing adapter, looked up by name, keeps its definition by being wrapped in a new
        // AdapterImpl; only a new adapter gets a definition built from getUID, name and type.
        Adapter existingAdapter = mgr.getAdapter(adapterName, false);
        if (existingAdapter != null) {
            mgr.updateAdapter(new AdapterImpl(existingAdapter, moduleName, getDataSourceClass(),
                    getIntrospectorClass()), false, true);
        } else {
            AdapterDefinition adapterDef = new AdapterDefinitionImpl(getUID(), adapterName, adapterType);
            Adapter adapter = new AdapterImpl(adapterDef, moduleName, getDataSourceClass(), getIntrospectorClass());
            mgr.addAdapter(getUID(), adapter, false);
        }
    }

    protected int getUID()
    {
        // This fixed identifier is used both for the new definition and for addAdapter, and
        // subclasses can override it.
        return -1974;
    }
}
