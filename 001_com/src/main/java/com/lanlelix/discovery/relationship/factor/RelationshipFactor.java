/*
 * Common contract for scorers that weigh a candidate relationship between two column indexes,
 * given its cardinality and match count.
 */
package com.lanlelix.discovery.relationship.factor;

import com.telrator.common.repository.RelationshipCardinality;
import com.lanlelix.discovery.index.ColumnIndex;

public interface RelationshipFactor {

	float getFactor(ColumnIndex from, ColumnIndex to,
			RelationshipCardinality cardinality, long numMatches);
}
