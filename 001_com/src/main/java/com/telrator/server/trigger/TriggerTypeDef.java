/*
 * Holds a type's internal name, display name and annotation; the no-argument constructor leaves
 * all three null.
 */
package com.telrator.server.trigger;

public class
TriggerTypeDef {

    String name;
    String displayName;
    String annotation;

    public TriggerTypeDef() {}

    public TriggerTypeDef(String name, String display, String desc) {
	this.name = name;
	this.displayName = display;
	this.annotation = desc;
    }

    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    public String getAnnotation() { return annotation; }
}
