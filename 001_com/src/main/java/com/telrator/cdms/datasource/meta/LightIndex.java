package com.telrator.cdms.datasource.meta;

/**
 * This class represents the minimum information needed to reflect a native metadata index.
 * @see LightContainer
 */
public class LightIndex extends LightContainer {

    /** The native type of index (CLUSTERED, HASHED, OTHER) **/
    public byte indexType;
    /** Flag the indicates whether if the index is unique **/
    public boolean unique;
    
    /**
     * This class represents a single column that is part of an index.
     */
    public class LightIndexColumn {
        /** The name of the column that makes up the index */
        public String columnName;
        /** The sort sequence of the column within the index **/
        public byte columnSortSequence;
        
        /**
         * Constructs an object with the specified column name and sort sequence.
         * 
         * @param columnName         the name of the column that makes up the index
         * @param columnSortSequence the sort sequence of the column within the index
         */
        public LightIndexColumn(String columnName, byte columnSortSequence) {
            this.columnName         = columnName;
            this.columnSortSequence = columnSortSequence;
        }
    }

    /**
     * Columns are appended as children under LightIndexColumn.class in call order; duplicate names
     * are not rejected.
     */
    public void addColumn(final String columnName, final byte columnSortSequence) {
        // LightIndexColumn is an inner class, so each column keeps a reference to this index.
        this.addChild(new LightIndexColumn(columnName,columnSortSequence));
    }
}
