package com.telrator.server.ds;

import com.telrator.common.api.AttributeDefList;
import com.telrator.common.api.AttributeList;

/**
 * This interface defines the information about the data source type.
 * It includes the information about the data source proxy and the information about the driver proxy.
 *
 */

public interface DataSourceType {
    
    /**
     * Returns the data source type name. This is a shorter "readable" name for the type.
     * @return    the data source type name
     */
    String getName();

    /**
     * Returns the data source type. This string uniquely defines this data source.
     * @return    the data source type
     */
    String getType();

    /**
     * Returns the data source type attributes. This information is exchanged with the data source proxy.
     * @return    the data source type attribute list
     */
    AttributeList getAttributes();

    /**
     * Returns the attribute defs for the driver proxy.
     * @return    the driver proxy attribute definition list
     */
    AttributeDefList getAttributeDefs();

    /**
     * Returns the attribute defs for the data source proxy.
     * @return    the data source proxy attribute definition list
     */
    AttributeDefList getDataSourceAttributeDefs();

}
