/*
 * Acts only on configured keys, splitting each one's value into patterns stored in a map keyed by
 * themselves.
 */
package com.telrator.cdms.datasource.metainfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ComparisonProcessor implements CapabilityProcessor {
    private Set<String> patternkeys = new HashSet<String>();
    private String separator;
    
    public ComparisonProcessor(String[] keys, String separator) {
        patternkeys.addAll(Arrays.asList(keys));
        this.separator = separator;
    }
    
    @Override
    public void process(Map<String, Object> existingCapabilties, String name, String value) {
        if (patternkeys.contains(name)) {
            // The separator is a regular expression for String.split, and spaces are stripped from
            // each piece, so "a, b" split on "," yields a and b.
            String[] patternArray = value.split(separator);
            Map<String, String> patterns = new HashMap<String, String>();
            for (int ndx = 0; ndx < patternArray.length; ndx++) {
                String pat = patternArray[ndx].replaceAll(" ", "");
                patterns.put(pat, pat);
            }
            // A value made only of separators splits to no pieces, so that key is left unchanged.
            if (patterns.size() > 0) {
                existingCapabilties.put(name, patterns);
            }
        }
    }
}
