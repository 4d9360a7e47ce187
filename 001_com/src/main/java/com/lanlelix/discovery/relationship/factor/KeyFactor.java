/*
 * Scores a candidate relationship by its cardinality alone. getFactor ignores both columns and the
 * match count and delegates to the static directlyGetFactor, which callers can also use without an
 * instance. ONE_TO_ONE, ONE_TO_MANY and MANY_TO_ONE score 1.0, MANY_TO_MANY scores 0.5, and any
 * other value scores 0.0.
 */
package com.lanlelix.discovery.relationship.factor;

import com.telrator.common.repository.RelationshipCardinality;
import com.lanlelix.discovery.index.ColumnIndex;

public class KeyFactor implements RelationshipFactor {
	private static final float ONE_TO_X_KEY_FACTOR = 1.0f;
	private static final float MANY_TO_MANY_KEY_FACTOR = .5f;
	
	@Override
	public float getFactor(ColumnIndex fromColumnIndex,
			ColumnIndex toColumnIndex,
			RelationshipCardinality relationshipCardinality, long numMatches) {
		
		return directlyGetFactor(relationshipCardinality);
	}
	
	public static float directlyGetFactor(RelationshipCardinality relationshipCardinality) {
		
		float factor = 0.0f;
		switch (relationshipCardinality) {
		case ONE_TO_ONE:
		case ONE_TO_MANY:
		case MANY_TO_ONE:
			factor = ONE_TO_X_KEY_FACTOR;
			break;
		case MANY_TO_MANY:
			factor = MANY_TO_MANY_KEY_FACTOR;
			break;
		default:
			// any other cardinality contributes nothing
			factor = 0.0f;
		}
		
		return factor;
	}
	
	/**
	 * Returns 1.0, the highest value directlyGetFactor can give, so callers can use it as an upper
	 * bound.
	 */
	public static float getLargerFactor() {
		return ONE_TO_X_KEY_FACTOR;
	}	
}
