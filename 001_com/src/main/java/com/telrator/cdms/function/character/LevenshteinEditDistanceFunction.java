/*
 * compute reads the two arguments and gives null if either is null. Otherwise it runs distance on
 * their string forms, and countsTranspositions chooses the plain or the adjacent-swap variant.
 * Subclasses change only that hook.
 */
package com.telrator.cdms.function.character;

import com.telrator.cdms.function.AbstractFunction;
import com.telrator.cdms.function.FunctionConstants;
import com.telrator.cdms.function.FunctionException;
import com.telrator.data.Value;
import com.telrator.server.qe.QueryExecutionContext;

/**
 * LEVENSHTEIN_EDIT_DISTANCE(a, b): the least number of single character insertions, deletions and substitutions that turn one string into the other.
 */
public class LevenshteinEditDistanceFunction extends AbstractFunction implements FunctionConstants {

	public LevenshteinEditDistanceFunction(int identifier) {
		super(identifier);
	}

	@Override
	public void compute(Value[] values, int[] paramCols, Value outValue,
			QueryExecutionContext qec) throws FunctionException {
		// Cleared first so each early return leaves a null result.
		outValue.setNull();
		Value first = values[paramCols[0]];
		Value second = values[paramCols[1]];
		if (first.isNull() || second.isNull())
			return;
		outValue.setInteger(distance(first.toString(), second.toString(), countsTranspositions()), false);
	}

	/** Whether the swap of two adjacent characters counts as one edit. */
	protected boolean countsTranspositions() {
		return false;
	}

	static int distance(String a, String b, boolean transpositions) {
		// d[i][j] is the distance between the first i characters of a and the first j of b; memory
		// grows with the product of the lengths.
		int[][] d = new int[a.length() + 1][b.length() + 1];
		// Turning a prefix into nothing takes one deletion per character, so "" against "abc"
		// gives 3.
		for (int i = 0; i <= a.length(); i++)
			d[i][0] = i;
		for (int j = 0; j <= b.length(); j++)
			d[0][j] = j;
		for (int i = 1; i <= a.length(); i++) {
			for (int j = 1; j <= b.length(); j++) {
				int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
				d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
				// For "ab" against "ba" the plain steps give 2, but this swap gives d[0][0] + 1 =
				// 1.
				if (transpositions && i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1))
					d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
			}
		}
		return d[a.length()][b.length()];
	}
}
