/*
 * Matches user-defined event names against regular expressions registered per trigger id, and
 * raises a USER_DEFINED trigger event for each match. register and unregister build a new pattern
 * list and swap it in. generateEvents can therefore iterate the list it captured without locking.
 */
package com.telrator.server.trigger;

import com.telrator.common.api.ApiResources;
import com.telrator.common.ds.DsPropertyDef;
import com.telrator.server.repository.RepositoryConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class
    UserDefinedCondition
    extends AbstractTriggerCondition
{

    /**
     * Shared by all instances and never changed in place, only replaced with a new list.
     */
    static List patterns = new ArrayList();

    public
    UserDefinedCondition()
    {
	name = "USER_DEFINED";
	displayName = ApiResources.getBundleMessage(6003);
	annotation = ApiResources.getBundleMessage(6103);
    }

    public void
    register(Object id, Map definition) {
	// A missing NAME leaves any existing registration for this id unchanged.
	String matchString = (String) definition.get("NAME");
	if (matchString != null) {
	    // Compiled before the list is touched, so an invalid expression throws without changing
	    // the registrations.
	    Pattern pattern = Pattern.compile(matchString);
	    synchronized (this) {
		// Dropping the old entry for this id first means re-registering replaces its pattern
		// instead of adding a second one.
		List newPatterns = new ArrayList(patterns.size());
		for (int i = 0; i < patterns.size(); i++) {
		    PatternInfo info = (PatternInfo) patterns.get(i);
		    if (!id.equals(info.id))
			newPatterns.add(info);
		}
		newPatterns.add(new PatternInfo(pattern, id));
		patterns = newPatterns;
	    }
	}
    }

    public void
    unregister(Object id) {
	synchronized (this) {
	    List newPatterns = new ArrayList(patterns.size());
	    for (int i = 0; i < patterns.size(); i++) {
		PatternInfo info = (PatternInfo) patterns.get(i);
		if (!id.equals(info.id))
		    newPatterns.add(info);
	    }
	    patterns = newPatterns;
	}
    }

    public DsPropertyDef[]
    getPropertyDefs() {
	DsPropertyDef[] dpd = new DsPropertyDef[1];
	dpd[0] = new DsPropertyDef(
	    "NAME",
	    ApiResources.getBundleMessage( 6216 ),
	    true, 1, (byte) 0
	    );
	return dpd;
    }

    public String
    validate(RepositoryConnection repoConn, Map definition) {
	String matchString = (String) definition.get("NAME");
	if (matchString == null || matchString.length() == 0)
	    return ApiResources.getBundleMessage(9901098);
	return null;
    }

    public static void
    generateEvents(String name, String value) {
	TriggerEvent evt = null;
	// create a ref to the current List so it does not change during the loop
	List localPatterns = patterns;
	for (int i = 0; i < localPatterns.size(); i++) {
	    PatternInfo info = (PatternInfo) localPatterns.get(i);
	    Matcher m = info.pattern.matcher(name);
	    // matches requires the whole name to match: the pattern job.* matches job42 but not myjob.
	    if (m.matches()) {
		// One event is created lazily and shared by every matching id, and nothing is created when
		// no pattern matches.
		if (evt == null) {
		    evt = new TriggerEvent("USER_DEFINED", name, value);
		}
		TriggerManager.Provider.getInstance().generateEvent(info.id, evt);
	    }
	}
    }

    static class PatternInfo {
	final Pattern pattern;
	final Object id;

	PatternInfo(Pattern pattern, Object id) {
	    this.pattern = pattern;
	    this.id = id;
	}
    }
}
