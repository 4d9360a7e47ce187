/*
 * Scores how similar two strings are. Both strings are lowercased and stripped to letters and
 * digits, and the shorter one is slid along the longer. At each shift, computeCost charges every
 * query character by its offset to an occurrence in the target, and sumOfCost totals the absolute
 * values. The lowest total becomes the exponent of a base set by the shorter length.
 */
package com.lanlelix.discovery.util;

public class StringFuzzyMatching {
	
	//return non-match cost lower score
	public static double computeScore(String str1, String str2) {
		return getMinCost(str1, str2);
	}
	
	public static double getMinCost(String target, String query) {
		
		target = stripNonAlphaNumericCharacters (target.toLowerCase());
		query = stripNonAlphaNumericCharacters (query.toLowerCase());
    	
		String tmp;
    	
		// Makes target the longer string; at equal length the lexicographically larger one becomes
		// target, so the score does not depend on argument order.
		if (target.length()==query.length()) {

			if (target.compareTo(query) < 0) {
				tmp = target;
				target = query;
				query = tmp;
			}
    		
		} else if (target.length()<query.length()) {
			tmp = target;
			target = query;
			query = tmp;
		}
		
		
		
		int best_total_cost = Integer.MAX_VALUE;
    	int best_shift_n = 0;
    	int local_total_cost = 0;
    	int[] costArray = new int[query.length()];
    	// Number of shifts to try: one more than the length difference, so strings of equal length
    	// try only shift 0.
    	int length_diff_between_string = target.length() - query.length()+1;
    	// The step grows with the last total cost divided by the query length, so shifts after a
    	// poor alignment are skipped; for example, a query of 4 characters with total cost 12
    	// advances the shift by 3.
    	for (int j = 0; j < length_diff_between_string; j+=Math.max(1, local_total_cost/Math.max(1, query.length()))) {
    		costArray = computeCost(target, query, j);
    		local_total_cost = sumOfCost (costArray);

    		if (local_total_cost < best_total_cost) {
    			best_total_cost = local_total_cost;
    			best_shift_n = j;
    		}
    	}
    	
		// Because target is never shorter than query, length_diff_between_string is at least 1, so
		// a zero cost is always raised to 1 and the exponent is never below 1.
		if (best_total_cost==0 && (best_shift_n>0 || length_diff_between_string>0)) {
			best_total_cost++;
		}
		
		// The base is the shorter length over 10, capped at 0.9. For target "abcd" and query "bd",
		// shift 1 gives the lowest total of 1, so the score is 0.2^1 = 0.2, while a perfect match
		// of 9 or more characters gives 0.9.
		int smaller_length = Math.min(query.length(), target.length());
		smaller_length = smaller_length > 9 ? 9 : smaller_length;
    	return Math.pow(smaller_length / 10.0, best_total_cost);
	}


    /**
     * For target "abcd", query "bd" and shift 0, 'b' lies 1 past position 0 (cost 1) and 'd' lies
     * 2 past position 1 (cost 2), for a total of 3; a character found nowhere costs 1.
     */
    public static int[]  computeCost (String target, String query, int shift_n) {
    	
	char[] queryArray = query.toCharArray();
	int[] costArray = new int[query.length()];
    	
    	for (int i=0; i<queryArray.length; i++) {
    	    int pos_first = target.indexOf (queryArray[i], i+shift_n);
    	    int pos_last = target.lastIndexOf (queryArray[i], i+shift_n);
            int cost = 0;
    	    if (pos_first==-1 && pos_last==-1) {
    		cost = 1;
    	    } else if (pos_first>0 && pos_last==-1) {
		cost = pos_first-i-shift_n;
	    } else if (pos_first==-1 && pos_last>0) {
		cost = pos_last-i-shift_n;
	    } else if (pos_first>0 && pos_last>0) {
	    	if (Math.abs(pos_first-i-shift_n) <  Math.abs(pos_last-i-shift_n)){
				cost = pos_first-i-shift_n;
			} else {
				cost = pos_last-i-shift_n;
			}
	    }
    	    costArray[i] = cost;
    	}

	if (0 == sumOfCost(costArray)) {
		return costArray;
	} else {
		return costArray;
	}
    }
    
    /**
     * Collapses each run of equal values in place so the run's first element becomes 1 and the
     * rest become 0, skipping past the run. Runs are only scanned before the last two elements;
     * for example, [3,3,5,7,0] becomes [1,0,5,7,0].
     */
    public static int[] smoothArray (int[] costArray){
		int window_length = 2;
		for (int i=0; i<costArray.length - window_length;i++) {
			int cnt = 1;
			for (int j=1; j<costArray.length-i-window_length && costArray[i+j]==costArray[i]; j++) {
				cnt++;
			}
			if (cnt>=window_length) { // if smoothing will happen
				for (int j=1; j<cnt; j++) {
					costArray[i+j] = 0; 
				}
				costArray[i]=1; // full cost 1 for the first occurrence of the repeat
				i+=(cnt-1); // updating indexer
			}
		}
    	return costArray;
    }

    /**
     * Sums absolute values, so backward (negative) and forward offsets both count as cost; an
     * empty array gives 0.
     */
    public static int sumOfCost (int[] intArray) {
    	int ans = 0 ;
        int length=intArray.length;

        for(int i=0;i<length;i++) {
            ans+=Math.abs(intArray[i]);
        }
        return ans;
    }
    
	/**
	 * Keeps only the characters that Character.isLetterOrDigit accepts, after getMinCost has
	 * lowercased the input.
	 */
	public static String stripNonAlphaNumericCharacters(String s) {

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);

			if (Character.isLetterOrDigit(c)) {
				sb.append(c);
			}
		}

		return sb.toString();
	}
}
