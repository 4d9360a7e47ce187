/*
 * Ignores all of its inputs and returns 1 for every pair of column indexes, whatever their
 * cardinality or match count.
 */
package com.lanlelix.discovery.relationship.factor;

import com.telrator.common.repository.RelationshipCardinality;
import com.lanlelix.discovery.index.ColumnIndex;

public class TypeFactor implements RelationshipFactor {
	public TypeFactor() {
	}

	@Override
	public float getFactor(ColumnIndex fromColumnIndex,
			ColumnIndex toColumnIndex,
			RelationshipCardinality relationshipCardinality, long numMatches) {

		// every type combination is treated as fully compatible
		return 1;
	}
}
