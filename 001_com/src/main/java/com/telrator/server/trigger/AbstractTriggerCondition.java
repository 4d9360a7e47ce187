/*
 * Supplies default behaviour for trigger conditions: register and unregister do nothing, no
 * properties are offered, validation always passes, and no dependencies or rebinding changes are
 * reported. Subclasses set the three name fields in their constructors and override only what they
 * need.
 */
package com.telrator.server.trigger;

import com.telrator.common.ds.DsPropertyDef;
import com.telrator.server.repository.RepositoryConnection;

import java.util.List;
import java.util.Map;

/**
 *  Common base class for trigger conditions.
 *<p>  
 */
public class AbstractTriggerCondition
implements TriggerCondition {

	/**
	 * Left null unless a subclass constructor assigns them.
	 */
	String  name;
	String  displayName;
	String  annotation;

	//---------------------------------------------------------------------------------

	@Override
	public String getName() {
		return (name);
	}

	@Override
	public String getDisplayName() {
		return (displayName);
	}

	@Override
	public String getAnnotation() {
		return (annotation);
	}

	@Override
	public void register(Object id, Map definition) {
		// do nothing
	}

	@Override
	public void unregister(Object id) {
		// do nothing
	}

	@Override
	public DsPropertyDef[] getPropertyDefs() {
		return new DsPropertyDef[0];
	}

	@Override
	public String validate(RepositoryConnection repoConn, Map definition) {
		return null;  // good to go
	}

	@Override
	public List getDependencies(RepositoryConnection repoConn, Map definition) {
		// Null rather than an empty list signals no dependencies.
		return null;  // no dependencies
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Map rebind(RepositoryConnection repoConn, Map definition, Map mdrMap) {
		return null;  // no changes
	}
}
