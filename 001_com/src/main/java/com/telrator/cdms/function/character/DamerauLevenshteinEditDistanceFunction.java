package com.telrator.cdms.function.character;

/**
 * DAMERAU_LEVENSHTEIN_EDIT_DISTANCE(a, b): as LEVENSHTEIN_EDIT_DISTANCE, counting the swap of two adjacent characters as one edit too (optimal string alignment).
 */
public class DamerauLevenshteinEditDistanceFunction extends LevenshteinEditDistanceFunction {

	public DamerauLevenshteinEditDistanceFunction(int identifier) {
		super(identifier);
	}

	@Override
	protected boolean countsTranspositions() {
		return true;
	}
}
