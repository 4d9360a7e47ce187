/*
 * Scores how well the column names of two column indexes match, from 0.01 up to 1.0. getFactor
 * stores both indexes and the current column position in fields because isNamePatternMatch reads
 * names from them rather than from its arguments. Single-column sets are scored directly, and
 * wider sets average the per-position scores. Each position is tried in turn as an exact match, a
 * match after dropping non-alphanumerics, a name pattern, and finally a fuzzy score from
 * StringFuzzyMatching.
 */
package com.lanlelix.discovery.relationship.factor;

import com.telrator.common.repository.RelationshipCardinality;
import com.lanlelix.discovery.index.ColumnIndex;
import com.lanlelix.discovery.util.StringFuzzyMatching;

public class NameFactor implements RelationshipFactor {
	private ColumnIndex fromColumnIndex;
	private ColumnIndex toColumnIndex;
	private int columnPosition;

	@Override
	public float getFactor(ColumnIndex fromColumnIndex,
			ColumnIndex toColumnIndex,
			RelationshipCardinality relationshipCardinality, long numMatches) {

		this.fromColumnIndex = fromColumnIndex;
		this.toColumnIndex = toColumnIndex;
		this.columnPosition = 0;

		if (fromColumnIndex.getColumnSet().columnIds.length == 1
				&& toColumnIndex.getColumnSet().columnIds.length == 1) {
			
			String fromColumnName = fromColumnIndex.getColumnNameByIndex(0)
					.toLowerCase();
			String toColumnName = toColumnIndex.getColumnNameByIndex(0)
					.toLowerCase();

			return getFactorForSingleColumn(fromColumnName, toColumnName);

		} else {
			// take average name matching of key columns
			int widthOfColumns = fromColumnIndex.getColumnSet().columnIds.length;
			float factor = 0.0f;

			for (int i = 0; i < widthOfColumns; i++) {
				// isNamePatternMatch reads this position from the field, so it must be set before
				// the pair at this position is scored.
				this.columnPosition = i;
				String fromColumnName = fromColumnIndex
                                .getColumnNameByIndex(i).toLowerCase();
				String toColumnName = toColumnIndex
                                .getColumnNameByIndex(i).toLowerCase();

				factor += getFactorForSingleColumn(fromColumnName,
						toColumnName);
			}

			return factor / widthOfColumns;
		}
	}

	private float getFactorForSingleColumn(String fromColumnName,
			String toColumnName) {

		// Both names arrive lowercased, so this check is an exact match that ignores case.
		if (0 == fromColumnName.compareTo(toColumnName)) {

			return 1.0f;

		} else if (0 == stripNonAlphaNumericCharacters(fromColumnName)
				.compareTo(stripNonAlphaNumericCharacters(toColumnName))) {

			return 0.90f;

		} else if (isNamePatternMatch()) {

			return 0.90f;

		} else {

			// Fuzzy scores of 0.5 or less are floored to 0.01, so a weak position still adds a
			// small nonzero amount to the average.
			float score = (float) StringFuzzyMatching.computeScore(
					fromColumnName, toColumnName);

			if (score > 0.5) {

				return score;

			} else {

				return 0.01f;
			}
		}
	}

	/*
	 * column named after the other table, one column name ending with the
	 * other, or one column name containing both the other column name and the
	 * other table name
	 */
	private boolean isNamePatternMatch() {
		
		// Names are read again from the indexes in their original case, so the endsWith and
		// indexOf tests below are case-sensitive, unlike the equalsIgnoreCase test.
		String fromColumnName = fromColumnIndex.getColumnNameByIndex(columnPosition);
		String toColumnName = toColumnIndex.getColumnNameByIndex(columnPosition);
		String fromTableName = fromColumnIndex.getTableName();
		String toTableName = toColumnIndex.getTableName();

		// case insensitive on names
		if (fromColumnName.equalsIgnoreCase(toTableName)
				|| toColumnName.equalsIgnoreCase(fromTableName)) {

			return true;

		} else if (fromColumnName.endsWith(toColumnName)
				|| toColumnName.endsWith(fromColumnName)) {

			return true;
			
		} else if (fromColumnName.indexOf(toColumnName) > 0
				&& fromColumnName.indexOf(toTableName) > 0) {

			// indexOf must be greater than 0, so a name that only contains the other column or
			// table name at its very start does not count here.
			return true;
			
		} else if (toColumnName.indexOf(fromColumnName) > 0
				&& toColumnName.indexOf(fromTableName) > 0) {

			return true;

		} else {

			return false;
		}
	}

	/**
	 * Keeps only characters that Character.isLetterOrDigit accepts, so "cust_id" and "custid"
	 * compare equal and score 0.90.
	 */
	private static String stripNonAlphaNumericCharacters(String s) {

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
