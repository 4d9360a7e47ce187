/*
 * Carries one trigger event as a type, name and value; the three-argument constructor leaves
 * isCluster false.
 */
package com.telrator.server.trigger;

public class
TriggerEvent {

    public String type;
    public String name;
    public String value;
    public boolean isCluster;

    public TriggerEvent(String type, String name, String value) {
	this.type = type;
	this.name = name;
	this.value = value;
    }

    public TriggerEvent(String type, String name, String value, boolean isCluster) {
	this.type = type;
	this.name = name;
	this.value = value;
	this.isCluster = isCluster;
    }
}
