/*
 * Holds the name string shared for the system data source.
 */
package com.telrator.common;

public class CompositeConstants {
    public static final String SYSTEM_DATA_SOURCE = "systemDataSource";
}
