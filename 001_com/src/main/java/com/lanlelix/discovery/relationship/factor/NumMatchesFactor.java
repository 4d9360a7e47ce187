/*
 * Scales the match count linearly up to a cap. Counts of 10 or more score 1, and smaller counts
 * score numMatches / 10; for example, 4 matches give 0.4.
 */
package com.lanlelix.discovery.relationship.factor;

import com.telrator.common.repository.RelationshipCardinality;
import com.lanlelix.discovery.index.ColumnIndex;

public class NumMatchesFactor implements RelationshipFactor {
	private static final long numMatchesThreshold = 10;

	@Override
	public float getFactor(ColumnIndex fromColumnIndex,
			ColumnIndex toColumnIndex,
			RelationshipCardinality relationshipCardinality, long numMatches) {

		return (numMatches >= this.numMatchesThreshold) ? 1 : numMatches
				/ (float) this.numMatchesThreshold;
	}
}
