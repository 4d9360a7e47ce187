package com.lanlelix.discovery.index;

import com.telrator.common.repository.DiscoveryDataObject;
import com.lanlelix.discovery.logging.DiscoveryLogger;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Holds the Discovery data objects ("data domains") together with their compiled regEx patterns,
 * and maps data values to their canonical form using each data object's pattern and transform.
 */
public class DiscoveryDataObjectList {
    // The logger for this component.
    private static DiscoveryLogger logger = DiscoveryLogger.getLogger(DiscoveryDataObjectList.class);

    /**
     * dataDomains may be null; size() then reports 0 and get() returns null for every index.
     */
    private List<DiscoveryDataObject> dataDomains = null;
    private Pattern[] patterns = null;

    public DiscoveryDataObjectList(List<DiscoveryDataObject> dataDomains) {
    	this.dataDomains = dataDomains;
    }

    /**
     * Compile all the regEx patterns for the data domains
     */
    public void setup() {
    	if (dataDomains != null) {
    		// compile all the regEx patterns
    		int indx = 0;
    		// patterns runs parallel to dataDomains: slot i holds the compiled pattern of domain
    		// i, or null when that domain is null, disabled or its regEx fails to compile. indx
    		// advances for every entry so positions stay aligned.
    		patterns = new Pattern[dataDomains.size()];
        	for (DiscoveryDataObject ddo: dataDomains) {
        		if (ddo != null && ddo.isEnabled()) {
	        		try {
				    	String patternRegEx = ddo.getPattern();
	    		        patterns[indx] = Pattern.compile(patternRegEx);
	        		} catch (PatternSyntaxException pse) {
	    		        // A bad regEx only turns off that one domain; setup goes on with the rest.
	    		        logger.info("Error parsing Data Domain. Ignore Domain name: "+
	        		    	ddo.getName() + 
	        		    	" pattern name:" + ddo.getPatternName() +
	        		    	" pattern:" + ddo.getPattern());
	    		        patterns[indx] = null;
	    		    }
        		} else {
        			patterns[indx] = null;
        		}
        		indx++;
    		}
    	}
    }

	public int size() {
		if (dataDomains != null) {
			return dataDomains.size();
		}
		return 0;
	}

	public DiscoveryDataObject get(int index) {
		if (dataDomains != null && index >= 0 && index < size()) {
			return dataDomains.get(index);
		}
		return null;
	}

    /**
     * Null before setup() has run; after that indx must lie within the list size, as the array is
     * read without a bounds check.
     */
    public Pattern getPattern(int indx) {
    	if (patterns != null) {
    		return patterns[indx];
    	}
    	return null;
    }

    public String getTransform(int indx) {
    	DiscoveryDataObject ddo = get(indx);
    	if (ddo != null) {
    		return ddo.getTransform();
    	}
    	return null;
    }

	/* Get the canonical data form
	 * The regEx pattern of the enabled data domain with the given
	 * name is evaluated against the data. If it matches, the
	 * transform is applied, replacing each group reference
	 * (\0, \1, ...) with the matched group.
	 * If there is no transform, the data is returned unchanged.
	 */
	public String getCanonicalDataForm(String data, String dataDomainName) {
		int groupCount;
		Matcher matcher;
		DiscoveryDataObject ddo;
	    Pattern regEx;
	    String transform; 
	    String groupReplacementStr;
	    String groupTargetStr;
		
		if (dataDomainName != null && data != null && dataDomains != null) {
	        // process all the data domains
	        for (int i = 0; i < size(); i++) {
	        	ddo = get(i);
	        	// Several domains may share a name; the first enabled one whose pattern matches
	        	// the whole data wins, and one that does not match lets the search go on.
	        	if (ddo != null && ddo.isEnabled() && dataDomainName.equals(ddo.getName())) {
		        	regEx = getPattern(i);
	        		if (regEx != null) {
	        	    	matcher = regEx.matcher(data);
	        	    	// if the regEx pattern matches the data
	        	    	if (matcher.matches()) {
	        	    		// Get the transform to apply
	    	        		transform = getTransform(i);
	        	    		// If there is no transform return
	        	    		if (transform == null) return data;
	        	    		// process the transform
	        	    		// iterate groups
	        				groupCount = matcher.groupCount();
							// Groups are replaced from highest to lowest so that \1 does not eat
							// the start of \12: with 12 groups, replacing \1 first would turn \12
							// into the text of group 1 followed by 2. Group 0 is the whole match,
							// and a group that took no part becomes empty.
							for (int indx = groupCount; indx >= 0; indx--) {
								groupTargetStr = "\\" + indx;
		    					groupReplacementStr = matcher.group(indx);
		    					if (groupReplacementStr == null) {
		    						groupReplacementStr = "";
		    					}
		    					transform = transform.replace(groupTargetStr, groupReplacementStr);
		    				}
		    				return transform;
	        	    	}
	        		}
	        	}
	        }
		}
		// return the original data
		return data;
	}

}
