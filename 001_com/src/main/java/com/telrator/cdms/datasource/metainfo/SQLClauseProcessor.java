/*
 * When a capability name starts with any configured prefix, splits its comma-separated value into
 * a map whose keys equal their values. It stores that map in the caller's capability map under the
 * name plus the configured suffix.
 */
package com.telrator.cdms.datasource.metainfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SQLClauseProcessor implements CapabilityProcessor {
	private Set<String> patternkeys = new HashSet<String> ();
	private String typeSuffixTo;

	public SQLClauseProcessor(String[] keys, String typeSuffixTo) {
		patternkeys.addAll(Arrays.asList(keys));
		this.typeSuffixTo = typeSuffixTo;
	}

    /**
     * Example: with suffix "_types", name "select_x" and value "a,b", this stores {a=a, b=b} under
     * "select_x_types". Items are not trimmed, and duplicates collapse into a single entry.
     */
    public void process(Map<String, Object> existingCapabilties, String name, String value)
    {
        if (isSQLClause(name) && value != null)
        {

            HashMap<String, String> supportedTypesMap = new HashMap<String, String>();
            String[] supportedTypesArray = value.split(",");
            for (int j = 0; j < supportedTypesArray.length; j++)
            {
                supportedTypesMap.put(supportedTypesArray[j], supportedTypesArray[j]);
            }
            existingCapabilties.put(name + this.typeSuffixTo, supportedTypesMap);
        }
    }

	private boolean isSQLClause(String name) {
		Iterator<String> iterator = patternkeys.iterator();
		while (iterator.hasNext()) {
			String each = iterator.next();
			if (name.startsWith(each)) {
				return true;
			}
		}
		return false;
	}
}
