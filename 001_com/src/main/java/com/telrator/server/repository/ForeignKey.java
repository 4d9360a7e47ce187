package com.telrator.server.repository;

import com.telrator.data.RecordDataType;

/**
 * A foreign key holds a set of columns that reference columns from another table.
 */
public interface ForeignKey extends Metadata
{

   /**
    * Return the name of the target table for this foreign key
    *
    * @return the full name of the primary key table
    */
   String getPrimaryKeyTableName();

   /**
    * Set the name of the target table for this foreign key
    *
    * @param primaryKeyTableName
    */
   void setPrimaryKeyTableName(String primaryKeyTableName);

   /**
    * Return the name of the target key in the foreign table
    *
    * @return the name of the primary key
    */
   String getPrimaryKeyName();

   /**
    * Set the name of the target key in the foreign table
    *
    * @param primaryKeyName
    */
   void setPrimaryKeyName(String primaryKeyName);

   /**
    * Get the name of a column of this key
    *
    * @param i the index of the foreign column
    *
    * @return the name of the i'th column of the foreign key
    */
   String getForeignKeyColumnName(int i);

   /**
    * Set the name of a column of this key
    *
    * @param name the name of the i'th column of the foreign key
    * @param i the index of the foreign column
    */
   void setForeignKeyColumnName(int i, String name);

   /**
    * Get the name of the primary column this key refers to
    *
    * @param i the index of the foreign column
    *
    * @return the name of the primary key column at index i
    */
   String getPrimaryKeyColumnName(int i);

   /**
    * Set the name of the primary column this key refers to
    *
    * @param name the name of the primary key column at index i
    * @param i the index of the foreign column
    */
   void setPrimaryKeyColumnName(int i, String name);

   /**
    * Get the number of columns for this foreign key
    *
    * @return the number of columns for this foreign key
    */
   int getNumColumns();

   /**
    * Ensure the size of the column list is numColumns
    *
    * @param numColumns the number of columns to verify
    */
   void ensureNumColumns(int numColumns);

   /**
    * Change the number of columns for this foreign key
    *
    * @param numColumns the new number of columns for this foreign key
    */
   void setNumColumns(int numColumns);

   /**
    * Get the primary key table this foreign key refers to.
    *
    * @return the primary key table
    */
   Table getPrimaryKeyTable();

   /**
    * Get the columns for the foreign table
    *
    * @return the columns of the primary key table
    */
   RecordDataType getPrimaryColumnSet();

   /**
    * Get the columns on the foreign key used in this relationship
    *
    * @return the columns set of the foreign key.
    */
   RecordDataType getForeignColumnSet();

}// ForeignKey
