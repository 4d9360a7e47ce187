/*
 * Defines a non-physical data source of type CompositeWebService. Connection creation fails with a
 * not-supported error, and metadata deletion does nothing. Its property definitions are the
 * inherited list with driverName hidden, plus a keystore entry and a hidden bindingModel entry.
 * getProperties reads each definition's value from the metadata attributes and falls back to the
 * definition's default.
 */
package com.telrator.cdms.ds.virtual;

import com.telrator.cdms.datasource.AbstractDataSource;
import com.telrator.cdms.datasource.DataSourceCodes;
import com.telrator.cdms.datasource.DataSourceConnection;
import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.common.ds.DsPropertyDef;
import com.telrator.server.repository.Metadata;
import com.telrator.server.request.TransactionContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Describes a virtual Composite Web Service data source to Composite.
 */
public class CompositeWebServiceDataSource extends AbstractDataSource implements DataSourceCodes
{
    public CompositeWebServiceDataSource()
    {
        // Sets inherited fields: the type string and the non-physical flag.
        this.type = "CompositeWebService";
        this.isPhysical = false;
    }
    
    @Override
	protected DataSourceConnection createIafConnection(TransactionContext tcontext) throws DataSourceException
    {
        throw new DataSourceException(CODE_NOT_SUPPORTED_EXCEPTION,
        		new Object[] { "getIafConnection()" });
    }
 
    @Override
	public void deleteMetadata(Metadata parent, Metadata meta) throws DataSourceException
    {
    }

    public short getMetadataSubType() 
    {
        return -4000;
    }

    public Map getProperties()
    {
        Map props = new HashMap();

        // Goes through this class's getPropertyDefs, so keystore and bindingModel are looked up as
        // well.
        List defs = getPropertyDefs(getType(), getAdapterName());

        // An attribute value takes precedence over the default. A definition with neither is left
        // out of the map, so the map can hold fewer keys than there are definitions.
        Iterator it = defs.iterator();
        while (it.hasNext()) {
            DsPropertyDef def = (DsPropertyDef) it.next();
            Object value = getMetadata().getAttribute(def.getName());
            if (value != null) {
                props.put(def.getName(), value);
            } else if (def.getDefaultValue() != null) {
                props.put(def.getName(), def.getDefaultValue());
            }
        }

        return props;
    }

    protected boolean validateProperties(
            Map<? super String,Object> currProperties,
            Map<? super String,Object> newProperties) throws DataSourceException
    {
        // Any exception from the superclass check propagates; otherwise the result is true
        // whatever the superclass returned.
        super.validateProperties(currProperties, newProperties);
        return true;
    }

    public List<DsPropertyDef> getPropertyDefs(String dataSourceType, String adapterName)
    {
        // Call the super first.
        List<DsPropertyDef> defs = super.getPropertyDefs(dataSourceType, adapterName);
        
        // The user may not change the driver name, so hide it.
        Iterator<DsPropertyDef> it = defs.iterator();
        while (it.hasNext()) {
            DsPropertyDef def = it.next();
            if ("driverName".equals(def.getName())) {
                def.setVisible(false);
            }
        }
        
        // Add the certificates field.
        DsPropertyDef def = new DsPropertyDef("keystore", "Certificates", false, 17, (byte) 32);
        defs.add(def);

        def = new DsPropertyDef("bindingModel", "Binding Model", false, 1, (byte) 9);
        def.setVisible(false);        
        defs.add(def);

        return defs;
    }
}
