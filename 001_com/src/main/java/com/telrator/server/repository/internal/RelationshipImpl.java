/*
 * Keeps a relationship's properties as named attributes on the underlying resource, read with
 * getAttributeInternal and written with setAttribute or setAttributeInternal. Each public getter
 * first calls checkDeletedOrClosed and then delegates to a matching Internal method, which skips
 * that check. Column records are stored as binary-encoded bytes and decoded lazily into the
 * RelationshipState, which caches the decoded record. Enum properties are stored as ordinals and
 * read back as UNKNOWN when absent, numeric properties as boxed values read back as -1 when
 * absent, and the from and to tables are found through the connection from the column records.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.repository.RelationshipCardinality;
import com.telrator.common.repository.RelationshipStatus;
import com.telrator.common.repository.RelationshipType;
import com.telrator.data.RecordDataType;
import com.telrator.data.coder.BinaryDataTypeCoder;
import com.telrator.server.repository.Relationship;
import com.telrator.server.repository.RepositoryException;
import com.telrator.server.repository.Table;

import java.io.IOException;

/**
 * The default implementation of the {@link Relationship} interface.
 *
 */
public class RelationshipImpl extends ResourceImpl implements Relationship {

	/**
	 * These strings are the attribute keys that values are stored under; renaming one makes values
	 * already stored under the old key unreachable through these accessors.
	 */
	private static final String ATTR_FROM_COLUMNS = "fromColumns";
	private static final String ATTR_TO_COLUMNS = "toColumns";
	private static final String ATTR_FROM_COLUMN_DATA_DOMAIN_NAME = "fromColumnDataDomainName";
	private static final String ATTR_TO_COLUMN_DATA_DOMAIN_NAME = "toColumnDataDomainName";
	private static final String ATTR_CARDINALITY = "cardinality";
	private static final String ATTR_STATUS = "status";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_NUM_MATCHES = "numMatches";
	private static final String ATTR_KEY_FACTOR = "keyFactor";
	private static final String ATTR_NAME_FACTOR = "nameFactor";
	private static final String ATTR_MATCH_PERCENTAGE_FACTOR = "matchPercentageFactor";
	private static final String ATTR_NUM_MATCHES_FACTOR = "numMatchesFactor";
	private static final String ATTR_LOCALITY_FACTOR = "localityFactor";
	private static final String ATTR_KEY_FACTOR_WEIGHT = "keyFactorWeight";
	private static final String ATTR_NAME_FACTOR_WEIGHT = "nameFactorWeight";
	private static final String ATTR_MATCH_PERCENTAGE_FACTOR_WEIGHT = "matchPercentageFactorWeight";
	private static final String ATTR_LOCALITY_FACTOR_WEIGHT = "localityFactorWeight";
	private static final String ATTR_NUM_MATCHES_FACTOR_WEIGHT = "numMatchesFactorWeight";
	private static final String ATTR_SCORE = "score";
	private static final String ATTR_SCAN_ID = "scanId";


	/**
	 * The state passed to the constructor must be a RelationshipState, otherwise this cast throws
	 * ClassCastException on the first access.
	 */
	private RelationshipState getState() {
		return (RelationshipState) this.state;
	}

	/**
	 * The state given here is the one getState casts, so callers must supply a RelationshipState.
	 */
	public RelationshipImpl( final RepositoryConnectionImpl connection, final ResourceState state ) {
		super( connection, state );
	}


	@Override
	public RecordDataType getFromColumns() {
		checkDeletedOrClosed();
		// The deleted-or-closed check runs before the lazy decode, so a closed resource never
		// reaches the attribute store through this path.
		return getFromColumnsInternal();
	}
	/**
	 * The decoded record is cached in the state on the first successful read; while the attribute
	 * is absent the cache stays null, so every call repeats the attribute lookup and returns null.
	 */
	public RecordDataType getFromColumnsInternal() {
		if ( getState().fromColumns == null ) {
			// get the raw binary-encoded value from the attribute
			final byte[] buf = (byte[]) getAttributeInternal( ATTR_FROM_COLUMNS );
			// decode it
			if ( buf != null )
				try {
					// Any decode failure, including a wrong type in the cast, is reported as
					// RepositoryException 2900107 naming the attribute, and the underlying
					// exception is not attached.
					getState().fromColumns = (RecordDataType) BinaryDataTypeCoder.decode( buf );
				} catch ( final Exception ex ) {
					throw new RepositoryException( 2900107, ATTR_FROM_COLUMNS );
				}
		}
		return getState().fromColumns;
	}
	@Override
	public void setFromColumns( final RecordDataType value ) {
		checkDeletedOrClosed();
		// The state holds the caller's object itself, so a later getFromColumns returns this same
		// instance without decoding the stored bytes.
		getState().fromColumns = value;
		try {
			// setting to null?
			if ( value == null ) {
				setAttributeInternal( ATTR_FROM_COLUMNS, null );
			}
			// store an encoded version of the RecordDataType
			else {
				// Only the encoded bytes go to the attribute store; getFromColumnsInternal
				// rebuilds the record from them after reset clears the state.
				setAttributeInternal( ATTR_FROM_COLUMNS, BinaryDataTypeCoder.encode( value ) );
			}
		} catch ( final IOException ex ) {
			throw new RepositoryException( 2900107, ATTR_FROM_COLUMNS );
		}
	}


	@Override
	public RecordDataType getToColumns() {
		checkDeletedOrClosed();
		return getToColumnsInternal();
	}
	public RecordDataType getToColumnsInternal() {
		if ( getState().toColumns == null ) {
			// get the raw binary-encoded value from the attribute
			final byte[] buf = (byte[]) getAttributeInternal( ATTR_TO_COLUMNS );
			// decode it
			if ( buf != null )
				try {
					getState().toColumns = (RecordDataType) BinaryDataTypeCoder.decode( buf );
				} catch ( final Exception ex ) {
					throw new RepositoryException( 2900107, ATTR_TO_COLUMNS );
				}
		}
		return getState().toColumns;
	}
	@Override
	public void setToColumns( final RecordDataType value ) {
		// As with the from side, the caller's record is cached directly and the encoded bytes are
		// what gets stored.
		getState().toColumns = value;
		try {
			// setting to null?
			if ( value == null ) {
				setAttribute( ATTR_TO_COLUMNS, null );
			}
			// store an encoded version of the RecordDataType
			else {
				setAttribute( ATTR_TO_COLUMNS, BinaryDataTypeCoder.encode( value ) );
			}
		} catch ( final Exception ex ) {
			// Every exception from encoding or storing, not only IOException, is turned into error
			// 2900107 for this attribute.
			throw new RepositoryException( 2900107, ATTR_TO_COLUMNS );
		}
	}


	@Override
	public Table getFromTable() {
		// Going through the public getter applies the deleted-or-closed check; the record's
		// subtype is the key used to look up the table resource.
		final RecordDataType cols = getFromColumns();
		if ( cols != null )
			return (Table) this.connection.getResource( cols.getSubType() );
		// No column record means there is no table to resolve, so null is returned rather than a
		// lookup being attempted.
		return null;
	}
	@Override
	public Table getToTable() {
		// Resolves the target table the same way as getFromTable, using the to-side record's
		// subtype.
		final RecordDataType cols = getToColumns();
		if ( cols != null )
			return (Table) this.connection.getResource( cols.getSubType() );
		return null;
	}


	@Override
	public String getFromColumnDataDomainName() {
		checkDeletedOrClosed();
		return getFromColumnDataDomainNameInternal();
	}
	/**
	 * The domain name is stored as a plain String with no encoding or caching, unlike the column
	 * records.
	 */
	public String getFromColumnDataDomainNameInternal() {
		return (String) getAttributeInternal( ATTR_FROM_COLUMN_DATA_DOMAIN_NAME );
	}
	@Override
	public void setFromColumnDataDomainName( final String value ) {
		setAttribute( ATTR_FROM_COLUMN_DATA_DOMAIN_NAME, value );
	}


	@Override
	public String getToColumnDataDomainName() {
		checkDeletedOrClosed();
		return getToColumnDataDomainNameInternal();
	}
	public String getToColumnDataDomainNameInternal() {
		return (String) getAttributeInternal( ATTR_TO_COLUMN_DATA_DOMAIN_NAME );
	}
	@Override
	public void setToColumnDataDomainName( final String value ) {
		setAttribute( ATTR_TO_COLUMN_DATA_DOMAIN_NAME, value );
	}


	@Override
	public RelationshipCardinality getRelationshipCardinality() {
		checkDeletedOrClosed();
		return getRelationshipCardinalityInternal();
	}
	/**
	 * Reads back the ordinal written by setRelationshipCardinality; an attribute that was never
	 * set yields UNKNOWN rather than null.
	 */
	public RelationshipCardinality getRelationshipCardinalityInternal() {
		final Integer val = (Integer) getAttributeInternal( ATTR_CARDINALITY );
		return val == null ? RelationshipCardinality.UNKNOWN : RelationshipCardinality.valueOf( val );
	}
	@Override
	public void setRelationshipCardinality( final RelationshipCardinality value ) {
		// The stored value is the enum ordinal, so reordering the enum's constants changes what
		// existing stored values mean; a null value throws NullPointerException here.
		setAttribute( ATTR_CARDINALITY, value.ordinal() );
	}


	@Override
	public RelationshipStatus getRelationshipStatus() {
		checkDeletedOrClosed();
		return getRelationshipStatusInternal();
	}
	/**
	 * The same ordinal scheme as cardinality applies, with UNKNOWN when the status was never set.
	 */
	public RelationshipStatus getRelationshipStatusInternal() {
		final Integer val = (Integer) getAttributeInternal( ATTR_STATUS );
		return val == null ? RelationshipStatus.UNKNOWN : RelationshipStatus.valueOf( val );
	}
	@Override
	public void setRelationshipStatus( final RelationshipStatus value ) {
		setAttribute( ATTR_STATUS, value.ordinal() );
	}


	@Override
	public RelationshipType getRelationshipType() {
		checkDeletedOrClosed();
		return getRelationshipTypeInternal();
	}
	/**
	 * The same ordinal scheme applies, with UNKNOWN when the type was never set.
	 */
	public RelationshipType getRelationshipTypeInternal() {
		final Integer val = (Integer) getAttributeInternal( ATTR_TYPE );
		return val == null ? RelationshipType.UNKNOWN : RelationshipType.valueOf( val );
	}
	@Override
	public void setRelationshipType( final RelationshipType value ) {
		setAttribute( ATTR_TYPE, value.ordinal() );
	}


	@Override
	public long getNumMatches() {
		checkDeletedOrClosed();
		return getNumMatchesInternal();
	}
	/**
	 * The cast needs a Long, which setNumMatches provides by boxing its long argument; -1 means
	 * never set.
	 */
	public long getNumMatchesInternal() {
		final Long val = (Long) getAttributeInternal( ATTR_NUM_MATCHES );
		return val == null ? -1 : val;
	}
	@Override
	public void setNumMatches( final long value ) {
		// Autoboxing stores a Long, matching the cast in getNumMatchesInternal.
		setAttribute( ATTR_NUM_MATCHES, value );
	}


	@Override
	public float getKeyFactor() {
		checkDeletedOrClosed();
		return getKeyFactorInternal();
	}
	/**
	 * Example: after setKeyFactor(0.5f) the attribute holds a Float 0.5 and this returns 0.5, but
	 * before any set it returns -1; a stored -1 cannot be told apart from an absent value.
	 */
	public float getKeyFactorInternal() {
		final Float val = (Float) getAttributeInternal( ATTR_KEY_FACTOR );
		return val == null ? -1 : val;
	}
	@Override
	public void setKeyFactor( final float value ) {
		// The float is boxed to Float, which is the type every factor getter casts to.
		setAttribute( ATTR_KEY_FACTOR, value );
	}


	@Override
	public float getNameFactor() {
		checkDeletedOrClosed();
		return getNameFactorInternal();
	}
	public float getNameFactorInternal() {
		final Float val = (Float) getAttributeInternal( ATTR_NAME_FACTOR );
		return val == null ? -1 : val;
	}
	@Override
	public void setNameFactor( final float value ) {
		setAttribute( ATTR_NAME_FACTOR, value );
	}


	@Override
	public float getNumMatchesFactor() {
		checkDeletedOrClosed();
		return getNumMatchesFactorInternal();
	}
	/**
	 * Follows the same Float storage and -1 default as the other factors.
	 */
	public float getNumMatchesFactorInternal() {
		final Float val = (Float) getAttributeInternal( ATTR_NUM_MATCHES_FACTOR );
		return val == null ? -1 : val;
	}
	@Override
	public void setNumMatchesFactor( final float value ) {
		setAttribute( ATTR_NUM_MATCHES_FACTOR, value );
	}


	@Override
	public float getMatchPercentageFactor() {
		checkDeletedOrClosed();
		return getMatchPercentageFactorInternal();
	}
	public float getMatchPercentageFactorInternal() {
		final Float val = (Float) getAttributeInternal( ATTR_MATCH_PERCENTAGE_FACTOR );
		return val == null ? -1 : val;
	}
	@Override
	public void setMatchPercentageFactor( final float value ) {
		setAttribute( ATTR_MATCH_PERCENTAGE_FACTOR, value );
	}


	@Override
	public float getLocalityFactor() {
		checkDeletedOrClosed();
		return getLocalityFactorInternal();
	}
	public float getLocalityFactorInternal() {
		final Float val = (Float) getAttributeInternal( ATTR_LOCALITY_FACTOR );
		return val == null ? -1 : val;
	}
	@Override
	public void setLocalityFactor( final float value ) {
		setAttribute( ATTR_LOCALITY_FACTOR, value );
	}


	@Override
	public float getScore() {
		checkDeletedOrClosed();
		return getScoreInternal();
	}
	/**
	 * Example: setScore(0.75f) stores Float 0.75 and this returns 0.75; with no score stored it
	 * returns -1.
	 */
	public float getScoreInternal() {
		final Float val = (Float) getAttributeInternal( ATTR_SCORE );
		return val == null ? -1 : val;
	}
	@Override
	public void setScore( final float value ) {
		setAttribute( ATTR_SCORE, value );
	}


	@Override
	public int getScanId() {
		checkDeletedOrClosed();
		return getScanIdInternal();
	}
	/**
	 * The scan id is stored as an Integer through autoboxing in setScanId; -1 means no scan id was
	 * set.
	 */
	public int getScanIdInternal() {
		final Integer val = (Integer) getAttributeInternal( ATTR_SCAN_ID );
		return val == null ? -1 : val;
	}
	@Override
	public void setScanId( final int value ) {
		setAttribute( ATTR_SCAN_ID, value );
	}


	@Override
	public float getKeyFactorWeight() {
		checkDeletedOrClosed();
		return getKeyFactorWeightInternal();
	}
	/**
	 * Weights use the same Float storage and -1 default as the factors, each under its own
	 * attribute key.
	 */
	public float getKeyFactorWeightInternal() {
		final Float val = (Float) getAttributeInternal( ATTR_KEY_FACTOR_WEIGHT );
		return val == null ? -1 : val;
	}
	@Override
	public void setKeyFactorWeight( final float value ) {
		setAttribute( ATTR_KEY_FACTOR_WEIGHT, value );
	}


	@Override
	public float getNameFactorWeight() {
		checkDeletedOrClosed();
		return getNameFactorWeightInternal();
	}
	public float getNameFactorWeightInternal() {
		final Float val = (Float) getAttributeInternal( ATTR_NAME_FACTOR_WEIGHT );
		return val == null ? -1 : val;
	}
	@Override
	public void setNameFactorWeight( final float value ) {
		setAttribute( ATTR_NAME_FACTOR_WEIGHT, value );
	}


	@Override
	public float getNumMatchesFactorWeight() {
		checkDeletedOrClosed();
		return getNumMatchesFactorWeightInternal();
	}
	/**
	 * The cast requires the attribute to hold a Float, which setNumMatchesFactorWeight guarantees
	 * by boxing its float argument.
	 */
	public float getNumMatchesFactorWeightInternal() {
		final Float val = (Float) getAttributeInternal( ATTR_NUM_MATCHES_FACTOR_WEIGHT );
		return val == null ? -1 : val;
	}
	@Override
	public void setNumMatchesFactorWeight( final float value ) {
		setAttribute( ATTR_NUM_MATCHES_FACTOR_WEIGHT, value );
	}


	@Override
	public float getMatchPercentageFactorWeight() {
		checkDeletedOrClosed();
		return getMatchPercentageFactorWeightInternal();
	}
	public float getMatchPercentageFactorWeightInternal() {
		final Float val = (Float) getAttributeInternal( ATTR_MATCH_PERCENTAGE_FACTOR_WEIGHT );
		return val == null ? -1 : val;
	}
	@Override
	public void setMatchPercentageFactorWeight( final float value ) {
		setAttribute( ATTR_MATCH_PERCENTAGE_FACTOR_WEIGHT, value );
	}


	@Override
	public float getLocalityFactorWeight() {
		checkDeletedOrClosed();
		return getLocalityFactorWeightInternal();
	}
	/**
	 * As with every float property here, a missing attribute reads as -1.
	 */
	public float getLocalityFactorWeightInternal() {
		final Float val = (Float) getAttributeInternal( ATTR_LOCALITY_FACTOR_WEIGHT );
		return val == null ? -1 : val;
	}
	@Override
	public void setLocalityFactorWeight( final float value ) {
		setAttribute( ATTR_LOCALITY_FACTOR_WEIGHT, value );
	}

}
