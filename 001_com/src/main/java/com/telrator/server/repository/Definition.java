/*
 * A typed metadata entry that belongs to a definition set and can be compared with other
 * definitions.
 */
package com.telrator.server.repository;

import com.telrator.data.DataType;

public interface Definition extends Metadata, Comparable {

    public DefinitionSet getDefinitionSet ();

    public DataType getDataType ();

    public void setDataType (DataType dataType);

}
