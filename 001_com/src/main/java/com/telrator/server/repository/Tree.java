/*
 * Repository resource interface that adds a readable and writable DataType.
 */
package com.telrator.server.repository;

import com.telrator.data.DataType;

public interface Tree extends Resource {

    DataType getDataType();
    void setDataType( DataType value );
}
