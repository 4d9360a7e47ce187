package com.telrator.data;

/**
 * Writes values of one data type in the native form of a data source; a data source hands one
 * out for each type it has such a form for (DataSource.getNativeSerializers), null otherwise.
 */
public interface NativeSerializer
{
}
