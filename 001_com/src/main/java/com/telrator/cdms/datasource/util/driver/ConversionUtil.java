package com.telrator.cdms.datasource.util.driver;

import com.telrator.cdms.datasource.DataSourceConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility that converts between AdapterDefinition and Map.
 */
public class ConversionUtil
    implements DataSourceConstants {

    /**
     * Given an existing Adapter Definition, create a Map that contains values for the attributes in that adapter.
     * @param adapter AdapterDefinition to transform
     * @return Map of the specified Adapter.
     */
    public static Map adapter2Map(AdapterDefinition adapter) {
        Map ret = new HashMap();
        ret.put("driverName", adapter.getAdapterName());     // name
        ret.put("driverType", adapter.getAdapterType());    // type
        ret.put("driverLoaded", new Boolean(adapter.isAdapterLoaded())); // loaded
        ret.put("driverUpdatable", new Boolean(adapter.isUpdatable()));
        ret.put("driverDeletable", new Boolean(adapter.isDeletable()));

        // Lets map consumers tell custom JDBC adapters apart without holding the adapter object.
        if (CustomJdbcAdapter.class.isInstance(adapter)) {
            ret.put("IsCustomJdbc", Boolean.TRUE);
        } else {
            ret.put("IsCustomJdbc", Boolean.FALSE);
        }

        AdapterProperty[] props = adapter.getAdapterProperties();
        // Properties are added after the fixed keys, so a property named like one of them, such as
        // "driverName", replaces that entry.
        for (int ndx=0; ndx<props.length; ndx++) {
            ret.put(props[ndx].getName(), props[ndx].getValue());
        }
        return ret;
    }

    /**
     * Creates an AdapterDefinition from a map of strings.
     * @param props Map containing key/value pairs to populate an AdapterDefinition
     * @return AdapterDefinition
     */
    public static AdapterDefinition map2Adapter(Map<String, Object> props) {
        return new AdapterDefinitionImpl(props);
    }
}
