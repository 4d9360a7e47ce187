/*
 * Contract for a trigger action: it supplies its name, display texts and property definitions,
 * validates a definition map, lists and rebinds dependencies, and performs the action for a
 * TriggerEvent inside a transaction.
 */
package com.telrator.server.trigger;

import com.telrator.common.ds.DsPropertyDef;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.request.TransactionContext;

import java.util.List;
import java.util.Map;

public interface TriggerAction {
	String getName();
	String getDisplayName();
	String getAnnotation();
	DsPropertyDef[] getPropertyDefs();
	String validate(RepositoryConnection conn, Map definition);
	List getDependencies(RepositoryConnection conn, Map definition);
	Map rebind(RepositoryConnection conn, Map definition, Map bindings);
	void performAction(TransactionContext tcontext, Map definition, TriggerEvent event) 
			throws Exception;
}
