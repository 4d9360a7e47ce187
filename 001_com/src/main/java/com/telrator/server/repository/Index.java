package com.telrator.server.repository;

/**
 * Represents an index defined on a table
 */
public interface Index
   extends Metadata
{

   /**
    * The masks and shifts split an int into two byte fields. For v = 0x0301, (v & UNIQUE_MASK) >>>
    * UNIQUE_SHIFT is 1 and (v & INDEX_TYPE_MASK) >>> INDEX_TYPE_SHIFT is 3. An index type
    * therefore fits one byte, matching getIndexType.
    */
   public static final int UNIQUE_MASK = 0xff;
   public static final int UNIQUE_SHIFT = 0;
   public static final int INDEX_TYPE_MASK = 0xff00;
   public static final int INDEX_TYPE_SHIFT = 8;
   /**
    * Attribute key. Values stored under it are found only while this string stays the same.
    */
   public static final String INDEX_SCHEMA_ATTR = "indexSchema";


   /**
    * Check if the index is unique
    *
    * @return true if unique
    */
   boolean isUnique();

   /**
    * Set if the index is unique
    *
    * @param isUnique
    */
   void setUnique(boolean isUnique);

   /**
    * Retrieve the name of the column at the given position
    *
    * @param colPosition the column position
    *
    * @return the column name
    */
   String getColumnName(int colPosition);

   /**
    * Set the name for the column at the given position
    *
    * @param columnName the column name
    * @param colPosition the column position
    */
   void setColumnName(int colPosition, String columnName);

   /**
    * Get the sort sequence of the column in the index
    *
    * @param colPosition the column position
    *
    * @return the sort sequence
    */
   byte getColumnSortSequence(int colPosition);

   /**
    * Set the sort sequence of the column in the index
    *
    * @param i the column position
    * @param sortSequence the sort sequence
    */
   void setColumnSortSequence(int i, byte sortSequence);

   /**
    * @return the number of columns in the index
    */
   int getNumColumns();

   /**
    * Ensure that the index object can hold the specified number of columns
    *
    * @param numColumns the number of index columns
    */
   void ensureNumColumns(int numColumns);

   /**
    * Set the number of columns in the index
    *
    * @param numColumns the number of columns
    */
   void setNumColumns(int numColumns);

   /**
    * Check if this index is a primary key
    *
    * @return true if primary key
    */
   boolean isPrimaryKey();

   /**
    * Get the index type
    *
    * @return the index type
    */
   byte getIndexType();

   /**
    * Set the index type
    *
    * @param indexType the index type to set
    */
   void setIndexType(byte indexType);

   /**
    * Get the schema name of the index
    *
    * @return the schema name
    */
   String getSchema();

   /**
    * Set the schema name of the index
    *
    * @param schema the schema name
    */
   void setSchema(final String schema);

}// Index
