package com.telrator.server.api.core;

import com.telrator.common.api.AttributeList;

/**
 * A connector as an API request describes it: name, annotation, attributes, type and group.
 * Each connector type has its own subclass with the type's settings.
 */
public abstract class ApiConnector
{
    private String name;
    private String annotation;
    private AttributeList attributes;
    private String connectorType;
    private String groupName;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getAnnotation() { return annotation; }
    public void setAnnotation(String annotation) { this.annotation = annotation; }

    public AttributeList getAttributes() { return attributes; }
    public void setAttributes(AttributeList attributes) { this.attributes = attributes; }

    public String getConnectorType() { return connectorType; }
    public void setConnectorType(String connectorType) { this.connectorType = connectorType; }

    public String getGroupName() { return groupName; }
    public void setGroupName(String groupName) { this.groupName = groupName; }
}
