/*
 * Serializable value holder that pairs a PathTypeSubtype resource identifier with its
 * AttributeList; the constructor sets both fields, setters can replace them, and getters return
 * the stored references as they are.
 */
package com.telrator.server.api.core;

import com.telrator.common.api.AttributeList;
import com.telrator.common.repository.PathTypeSubtype;

import java.io.Serializable;

public class ResourceAttributes implements Serializable
{
    /**
     * Either field may be null, because the constructor and setters store whatever is passed
     * without any check.
     */
    private PathTypeSubtype resourceIdentifier;
    private AttributeList attributes;

    public ResourceAttributes(final PathTypeSubtype resourceIdentifier, final AttributeList attributes)
    {
        super();
        this.resourceIdentifier = resourceIdentifier;
        this.attributes = attributes;
    }

    public AttributeList getAttributes()
    {
        return attributes;
    }

    public void setAttributes(final AttributeList attributes)
    {
        this.attributes = attributes;
    }

    public PathTypeSubtype getResourceIdentifier()
    {
        return resourceIdentifier;
    }

    public void setResourceIdentifier(final PathTypeSubtype resourceIdentifier)
    {
        this.resourceIdentifier = resourceIdentifier;
    }
}
