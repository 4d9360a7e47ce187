/*
 * Scores 1.0 when both column indexes report data source names that compareTo treats as equal,
 * else 0.0; cardinality and match count are ignored.
 */
package com.lanlelix.discovery.relationship.factor;

import com.telrator.common.repository.RelationshipCardinality;
import com.lanlelix.discovery.index.ColumnIndex;

public class LocalityFactor implements RelationshipFactor {

	@Override
	public float getFactor(ColumnIndex fromColumnIndex,
			ColumnIndex toColumnIndex,
			RelationshipCardinality relationshipCardinality, long numMatches) {
		
		return (0 == fromColumnIndex.getDataSourceName().compareTo(toColumnIndex.getDataSourceName()))?1.0f:0.0f;
	}
}
