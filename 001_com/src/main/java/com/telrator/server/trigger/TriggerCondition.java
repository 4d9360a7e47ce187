/*
 * Contract for a trigger condition: beside naming, property, validation, dependency and rebinding
 * methods, it registers a definition under an id and unregisters it again.
 */
package com.telrator.server.trigger;

import com.telrator.common.ds.DsPropertyDef;
import com.telrator.server.repository.RepositoryConnection;

import java.util.List;
import java.util.Map;

public interface TriggerCondition {
	String getName();
	String getDisplayName();
	String getAnnotation();
	void register(Object id, Map definition);
	void unregister(Object id);
	DsPropertyDef[] getPropertyDefs();
	String validate(RepositoryConnection conn, Map definition);
	List getDependencies(RepositoryConnection conn, Map definition);
	Map rebind(RepositoryConnection conn, Map definition, Map bindings);
}
