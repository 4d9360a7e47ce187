package com.lanlelix.discovery.ex;

/**
 * Exception that indicates that a ColumnSet has not been indexed and therefore can not be queried.
 */
public class DiscoveryColumnSetNotIndexedException extends DiscoveryRuntimeException
{
    /**
     * missingTables is appended verbatim after the fixed prefix; a null prints as "null".
     */
    public DiscoveryColumnSetNotIndexedException(String missingTables)
    {
        super("ColumnSet not indexed: " + missingTables);
    }
}
