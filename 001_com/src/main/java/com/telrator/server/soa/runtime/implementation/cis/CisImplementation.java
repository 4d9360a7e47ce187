/*
 * Model of an implementation that names a location, a message type class, and a map from ids to
 * the ResourceLink targets used for dispatch.
 */
package com.telrator.server.soa.runtime.implementation.cis;

import java.util.Map;

import org.apache.tuscany.sca.assembly.Implementation;

public interface CisImplementation extends Implementation {

	String getLocation();
	void setLocation(String location);
	
	Map<String, ResourceLink> getDispatchMap();
	void addDispathMap(String id, ResourceLink resource);
	ResourceLink getResource(String id);
	
	Class getMessageType();
	void setMessageType(Class messageType);
	
}
