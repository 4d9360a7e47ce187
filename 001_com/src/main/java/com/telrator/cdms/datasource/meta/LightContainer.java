/*
 * Holds a metadata node's children grouped by their runtime class, with one list per kind of
 * child. A class whose list exists, even empty, counts as visited, which separates a category that
 * was read and found empty from one never read.
 */
package com.telrator.cdms.datasource.meta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents the minimum information needed to reflect a composite container
 * @see LightNode
 */
public class LightContainer extends LightNode {
    
    /**
     * A missing key means not visited, and a key with an empty list means visited with no
     * children.
     */
    private Map<Class, List> children = new HashMap<Class, List>();
    
    /**
     * Constructs an empty object.
     */
    public LightContainer() {
    }
    
    /**
     * Constructs an object with the specified name.
     * 
     * @param name the name to set
     */
    public LightContainer(String name) {
        super(name);
    }

    /**
     * Creates the list only when absent, so repeated calls keep children already added.
     */
    public void markVisited(final Class childClass) {
        if (children.get(childClass) == null) {
            children.put(childClass, new ArrayList<Object>());
        }
    }

    public boolean hasVisited(final Class childClass) {
        return (children.get(childClass) != null);
    }

    /**
     * Case-insensitive linear search within one class's list; a null name or an unvisited class
     * gives null, and among duplicates the first match wins.
     */
    public LightNode getChild(final Class childClass, final String nativeName) {
        if (nativeName == null) {
            return null;
        }
        List list = children.get(childClass);
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            LightNode sn = (LightNode) list.get(i);
            if (nativeName.equalsIgnoreCase(sn.name)) {
                return sn;
            }
        }
        return null;
    }
    
    public List getChildren(final Class childClass) {
        return children.get(childClass);
    }
    
    /**
     * Keys by the child's exact runtime class, so a subclass instance goes in a separate list from
     * its parent class; returns the live list.
     */
    public List addChild(final Object child) {
        List ret = children.get(child.getClass());
        if (ret == null) {
            markVisited(child.getClass());
            ret = children.get(child.getClass());
        }
        ret.add(child);
        return ret;
    }
}
