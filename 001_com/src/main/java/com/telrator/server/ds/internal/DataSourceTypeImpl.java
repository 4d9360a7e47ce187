package com.telrator.server.ds.internal;

import com.telrator.cdms.datasource.DataSourceConstants;
import com.telrator.cdms.datasource.util.driver.Adapter;
import com.telrator.cdms.datasource.util.driver.AdapterManager;
import com.telrator.cdms.datasource.util.driver.AdapterProperty;
import com.telrator.cdms.datasource.util.driver.CustomJdbcAdapter;
import com.telrator.cdms.datasource.util.driver.JdbcAdapter;
import com.telrator.common.api.AttributeDef;
import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;
import com.telrator.common.ds.DsPropertyDef;
import com.telrator.server.ds.DataSourceType;

import java.util.Iterator;
import java.util.List;

/**
 * Provides the information about a data source type, backed by its adapter.
 * It includes the information about the data source proxy and the information about the driver proxy.
 *
 */

public class DataSourceTypeImpl
implements DataSourceType, DataSourceConstants {
    
    Adapter driver;
    
    public DataSourceTypeImpl(Adapter driver) {
        this.driver = driver;
    }

    /**
     * Returns the data source type name. This is a shorter "readable" name for the type.
     * @return    the data source type name
     */
    public String getName() {
        return driver.getAdapterName();
    }

    /**
     * Returns the data source type. This string uniquely defines this data source.
     * @return    the data source type
     */
    public String getType() {
        return driver.getAdapterType();
    }

    /**
     * Returns the data source type attributes. This information is exchanged with the data source proxy.
     * @return    the data source type attribute list
     */
    public AttributeList getAttributes() {
        
        AttributeList attrList = new AttributeList();
        AdapterProperty[] props = driver.getAdapterProperties();
        // Each adapter property becomes one attribute with type code 9, in the adapter's order.
        for ( int i = 0; i < props.length; i++ )
            attrList.add(props[i].getName(),9,props[i].getValue());
        
        return attrList;
    }

    /**
     * Returns the attribute defs for the driver proxy.
     * @return    the driver proxy attribute definition list
     */
    public AttributeDefList getAttributeDefs() {
        
        AttributeDefList attrDefList = new AttributeDefList();
        AttributeDef attrDef;
        
        AdapterManager driverManager = AdapterManager.Provider.getInstance();
        
        // Only JDBC adapters get urlPattern and driverClass defs; for any other adapter this list
        // is returned empty.
        if ( JdbcAdapter.class.isInstance(driver) ) {
            // for jdbc adapters the driver module cannot be updated for the built-in types, but can be updated
            // for the custom sub-types
            int updateRule = (CustomJdbcAdapter.class.isInstance(driver)) ? 2 : 1;
            
            // A CustomJdbcAdapter gets rule 2, the rule updatable properties get below. A built-in
            // adapter gets rule 1, the read-only rule.
            attrDef = new AttributeDef("urlPattern",9,updateRule,null);
            attrDefList.add(attrDef);
            attrDef = new AttributeDef("driverClass",9,updateRule,null);
            attrDefList.add(attrDef);
        }
                
        return attrDefList;
    }
    
    /**
     * Returns the attribute defs for the data source proxy.
     * @return    the data source proxy attribute definition list
     */
    public AttributeDefList getDataSourceAttributeDefs() {
        
        AttributeDefList attrDefList = new AttributeDefList();
        AttributeDef attrDef;
        
        // use the property defs to determine the attributes for this datasource type
        List propertyDefs = driver.getPropertyDefs();
        DsPropertyDef propDef;
        // Defs are added in list order, each property followed directly by its sub-properties.
        for ( Iterator it = propertyDefs.iterator(); it.hasNext(); ) {
            propDef = (DsPropertyDef)it.next();
            convertDsPropertyDefToAttributeDef(propDef,attrDefList);
        }
            
        // autoAddChildren is always added last, after every adapter property, and is always
        // updatable under rule 2.
        attrDef = new AttributeDef("autoAddChildren",9,2,null);
        attrDefList.add(attrDef);
        
        return attrDefList;
        
    }
    
    /**
     * Adds one def for propDef and then, depth first, one for each sub-property, so a parent
     * always comes before its children in the list.
     */
    private void convertDsPropertyDefToAttributeDef(DsPropertyDef propDef,AttributeDefList attrDefList) {
        AttributeDef attrDef = new AttributeDef();
        
        attrDef.setName(propDef.getName());
        attrDef.setDisplayName(propDef.getDisplayName());
        attrDef.setType(propDef.getValueType());
        attrDef.setAnnotation(propDef.getAnnotation());
        attrDef.setDefaultValue(propDef.getDefaultValue());
        // Type 4 makes the allowable values only suggestions; for every other type they are the
        // allowed set.
        if ( propDef.getType() == 4 ) {
            attrDef.setSuggestedValues(propDef.getAllowableValues());
        }
        else {
            attrDef.setAllowedValues(propDef.getAllowableValues());
        }
        attrDef.setPattern(propDef.getPattern());
        attrDef.setRequired(new Boolean(propDef.isRequired()));
        
        // Rule 1 wins over rule 3. A property named "name" is always rule 1, even when the adapter
        // marks it updatable.
        if ( propDef.isReadOnly() || "name".equals(propDef.getName()) ) {
            attrDef.setUpdateRule(1);
        }
        else if ( ! propDef.isUpdatable() ) {
            attrDef.setUpdateRule(3);
        }
        else {
            attrDef.setUpdateRule(2);
        }
        
        attrDef.setVisible(propDef.isVisible());
        if ( propDef.getName().equals("connPoolMinSize") || propDef.getName().equals("connPoolTimeout") || propDef.getName().equals("execTimeout") ) {
            // min value for this is 0
            attrDef.setMinValue(0);
        }
        if ( propDef.getName().equals("connPoolMaxSize") ) {
            // min value for this is 1
            attrDef.setMinValue(1);
        }
        DsPropertyDef[] subPropDefs = propDef.getSubProps();
        
        // Added before recursing so the parent stays ahead of its sub-properties. A null
        // sub-property array adds nothing more.
        attrDefList.add(attrDef);
        if ( subPropDefs != null ) {
            for ( int i = 0; i < subPropDefs.length; i++ ) {
                convertDsPropertyDefToAttributeDef(subPropDefs[i], attrDefList);
            }
        }
    }
    
}
