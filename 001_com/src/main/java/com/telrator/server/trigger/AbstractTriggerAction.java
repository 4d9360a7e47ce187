/*
 * Provides the default, do-nothing behaviour for trigger actions, plus two helpers that subclasses
 * use to find and rewrite resource references carried inside an encoded parameter string. The
 * interface methods report no properties, no validation error, no dependencies and no rebinding
 * changes, so a subclass overrides only what it needs. Both helpers walk a record type looking for
 * an element marked as a resource path that is immediately followed by an element marked as a
 * resource type. They decode the parameter string once, at the first such pair. Then they either
 * add a dependency or rewrite the path through rebindPath.
 */
package com.telrator.server.trigger;

import com.telrator.common.api.ConvertApi;
import com.telrator.common.ds.DsPropertyDef;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.ResourceRef;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.server.api.core.ExecuteApi;
import com.telrator.server.repository.Dependency;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.repository.Resource;
import com.telrator.server.request.TransactionContext;

import java.util.List;
import java.util.Map;

/**
 *  Common base class for trigger actions.
 *<p>  
 */
public class AbstractTriggerAction
implements TriggerAction {

	/**
	 * Reference definition set and reference type names that mark a record element as holding a
	 * resource path or a resource type; the helpers only act when a path element is directly
	 * followed by a type element.
	 */
	static final String  RESOURCE_DEFS = "/lib/resource/ResourceDefs";
	static final String  RESOURCE_PATH = "ResourcePath";
	static final String  RESOURCE_TYPE = "ResourceType";
	
	/**
	 * Assigned by subclass constructors and returned as-is by the getters, so they stay null
	 * unless a subclass sets them.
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

	/**
	 * An empty array rather than null, so callers can iterate without a check.
	 */
	@Override
	public DsPropertyDef[] getPropertyDefs() {
		return new DsPropertyDef[0];
	}

	@Override
	public String validate(RepositoryConnection repoConn, Map definition) {
		return null;  // good to go
	}

	/**
	 * Null, not an empty list, is the way this class reports no dependencies.
	 */
	@Override
	public List getDependencies(RepositoryConnection repoConn, Map definition) {
		return null;  // no dependencies
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Map rebind(RepositoryConnection repoConn, Map definition, Map mdrMap) {
		return null;  // no changes
	}

	/**
	 * Left empty on purpose, so NoneAction, which overrides nothing, performs no work when
	 * triggered.
	 */
	@Override
	public void performAction(TransactionContext tcontext, Map definition, TriggerEvent event)
	throws Exception {
		// do nothing
	}

	//--------------------------------
	
	@SuppressWarnings("rawtypes")
	protected String rebindPath(short type, String pathString, Map mdrMap) {
		// The key is a ResourceRef built from the old type and path, and the value is cast to the
		// replacement ResourceRef; when there is no entry the method returns null and the caller
		// keeps the old path.
		ResourceRef mdrRef = (ResourceRef)mdrMap.get(new ResourceRef(type, new Path(pathString), null));
		if (mdrRef != null) {
			return mdrRef.getPath().toString();
		}
		return null;
	}

	@SuppressWarnings("rawtypes")
	protected void reportParameterDependencies(RepositoryConnection repoConn,
	RecordDataType rdt, String params, List deps) {
		// Any exception, including a parse failure, silently ends the scan; dependencies already
		// added to deps before the failure stay there.
		try {
			// Decoded lazily, so a record with no path/type pair never parses params at all.
			Value[] parameters = null;
			for (int i = 0; i < rdt.getNumElements(); i++) {
				DataType dataType = rdt.getElementType(i);
				// The i+1 bound keeps getElementType(i+1) in range when a path element is the last
				// element of the record.
				if (RESOURCE_DEFS.equals(dataType.getReferenceDefinitionSet()) &&
				    RESOURCE_PATH.equals(dataType.getReferenceType()) &&
				    i+1 < rdt.getNumElements()) {
					DataType nextDataType = rdt.getElementType(i+1);
					if (RESOURCE_DEFS.equals(nextDataType.getReferenceDefinitionSet()) &&
					    RESOURCE_TYPE.equals(nextDataType.getReferenceType())) {

						if (parameters == null) {
							parameters = ExecuteApi.populateValues(rdt, params);
						}

						// Skips a pair whose values are missing; for example, a pair at elements 2
						// and 3 needs at least 4 decoded values.
						if (parameters.length > i+1) {
							Resource dependencyResource = repoConn.getResource(
									ConvertApi.convertPathString(parameters[i].toString()),
									ConvertApi.convertTypeStringToMetadataType(parameters[i+1].toString()));
							deps.add(Dependency.create(dependencyResource));
						}
					}
				}
			}
		} catch (Exception ex) {
			// don't worry about it
		}
	}

	/**
	 * Returns the re-encoded parameter string when at least one path was rebound, and null
	 * otherwise; an exception also yields null, discarding any rewrites already made to the
	 * decoded values.
	 */
	@SuppressWarnings("rawtypes")
	protected String rebindParameterDependencies(RepositoryConnection repoConn,
	RecordDataType rdt, String params, Map mdrMap) {
		try {
			Value[] parameters = null;
			boolean changed = false;
			for (int i = 0; i < rdt.getNumElements(); i++) {
				DataType dataType = rdt.getElementType(i);
				if (RESOURCE_DEFS.equals(dataType.getReferenceDefinitionSet()) &&
				    RESOURCE_PATH.equals(dataType.getReferenceType()) &&
				    i+1 < rdt.getNumElements()) {
					DataType nextDataType = rdt.getElementType(i+1);
					if (RESOURCE_DEFS.equals(nextDataType.getReferenceDefinitionSet()) &&
					    RESOURCE_TYPE.equals(nextDataType.getReferenceType())) {

						if (parameters == null) {
							parameters = ExecuteApi.populateValues(rdt, params);
						}

						if (parameters.length > i+1) {
							// The type value is converted to a metadata type and looked up with
							// the path in mdrMap; only the path value is overwritten in place, and
							// the type value is left untouched.
							String newPathString = rebindPath(ConvertApi.convertTypeStringToMetadataType(parameters[i+1].toString()),
							                                  parameters[i].toString(), mdrMap);
							if (newPathString != null) {
								changed = true;
								parameters[i].setString(newPathString);
							}
						}
					}
				}
			}
			// Null signals no change, so the caller keeps its original parameter string.
			if (!changed) {
				return null;
			}
			return ExecuteApi.encodeParameters(parameters);
		} catch (Exception ex) {
			// assume no changes
		}
		return null;
	}
}
