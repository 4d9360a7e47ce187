/*
 * Holds the description of one kind of authentication domain as a mutable bean. The category is a
 * plain int, capabilities are named boolean flags, and the attribute definitions and external
 * domain class describe the domains of this type.
 */
package com.telrator.server.security;

import com.telrator.common.api.AttributeDefList;

import java.util.HashMap;
import java.util.Map;

/**
 * A kind of authentication domain: its category (1 composite, 2 dynamic, 3 external), name,
 * capabilities, the attributes its domains take and, for external domains, the class that
 * reaches them.
 */
public class DomainType {

    private int category;
    private String name;
    private String annotation;
    /**
     * A raw map of capability name to Boolean; only setCapability writes to it.
     */
    private Map capabilities = new HashMap();
    /**
     * Starts as an empty list rather than null, though the setter may replace it with any value,
     * null included.
     */
    private AttributeDefList attributeDefs = new AttributeDefList();
    /**
     * Left null unless set.
     */
    private Class externalDomainClass;

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAnnotation() {
        return annotation;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    /** An unset capability is false. */
    public boolean getCapability(String capability) {
        // Boolean.TRUE.equals makes a missing entry count as false.
        return Boolean.TRUE.equals(capabilities.get(capability));
    }

    public void setCapability(String capability, boolean value) {
        capabilities.put(capability, Boolean.valueOf(value));
    }

    public AttributeDefList getAttributeDefs() {
        return attributeDefs;
    }

    public void setAttributeDefs(AttributeDefList attributeDefs) {
        this.attributeDefs = attributeDefs;
    }

    public Class getExternalDomainClass() {
        return externalDomainClass;
    }

    public void setExternalDomainClass(Class externalDomainClass) {
        this.externalDomainClass = externalDomainClass;
    }
}
