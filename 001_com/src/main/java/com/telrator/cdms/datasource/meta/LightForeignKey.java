package com.telrator.cdms.datasource.meta;

import java.util.List;

/**
 * This class represents the minimum information needed to reflect a native metadata foreign key
 * constraint.
 * 
 * @see LightNode
 */
public class LightForeignKey extends LightNode {

    /**
     * Package-private, so only classes in this package can set them.
     */
    List<String> foreignKeyColumnNames;
    String primaryKeyName;
    String primaryKeyTableName;
    List<String> primaryKeyColumnNames;
}
